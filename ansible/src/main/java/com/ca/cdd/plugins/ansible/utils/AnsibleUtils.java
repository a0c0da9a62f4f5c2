/*
 * Static helpers for a plugin that drives Ansible Tower's /api/v2 REST interface. They validate
 * endpoint and task inputs, build the JSON launch body from template parameters, credential ids
 * and an SCM branch, page through credentials and search job or workflow templates, download job
 * output into a dated folder under the home folder, and copy JSONPath-selected response values
 * into profile output parameters. State moves between calls only through the caller's maps: the
 * execution context carries the request counter, the template id and the primary-or-secondary
 * decision. isSecondaryServerRequired copies that decision into the endpoint properties as
 * runTemplateOnSecondaryServer. getEndpointProperty reads that flag, so the URL taken by
 * getRequestParameters and fetchWorkflowTemplateId switches to the secondary keys only once the
 * flag has been set.
 */
package com.ca.cdd.plugins.ansible.utils;

import com.ca.cdd.plugins.ansible.exceptions.AnsibleCredentialException;
import com.ca.cdd.plugins.ansible.exceptions.AnsibleException;
import com.ca.cdd.plugins.ansible.exceptions.AnsibleJobLogException;
import com.ca.cdd.plugins.ansible.exceptions.AnsibleRequestException;
import com.ca.cdd.plugins.ansible.model.ansibleLists.AnsibleCredentialsList;
import com.ca.cdd.plugins.ansible.model.ansibleLists.AnsibleTemplatesList;
import com.ca.cdd.plugins.ansible.model.parameters.RequestParameters;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleCredential;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleJob;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTemplate;
import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleTowerResponse;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.profiles.Profile;
import com.ca.cdd.plugins.shared.profiles.ProfileParameter;
import com.ca.cdd.plugins.shared.profiles.ProfileService;
import com.ca.cdd.plugins.shared.profiles.Profiles;
import com.ca.cdd.plugins.shared.profiles.ProfilesHolder;
import com.ca.cdd.plugins.shared.utils.PropertyUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.ca.rp.homefolder.HomeFolderHolder;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the configuration fields below are read once when the class loads and
 * shared by every caller.
 */
public final class AnsibleUtils {

    private static final Logger logger = LoggerFactory.getLogger(AnsibleUtils.class);
    /**
     * Produces the date folder name used by getRelativeFolderPath; this single instance is shared
     * by all threads and is only used inside getDate's synchronized block.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd");
    /**
     * When non-blank, writeFile builds the returned link from this base instead of the local home
     * folder, while the file itself is still written under the home folder.
     */
    private static final String homeFolderBaseURL = PropertyUtils.getInstance().getProperty("cdd.plugins.ansibletower.home_folder_base_url");
    /**
     * Prefix that getEndpointProperty joins with a capitalized key, so "url" is looked up as
     * "secondaryUrl".
     */
    private static final String SECONDARY_KEY = "secondary";
    /**
     * Parsed on every getDate call; a value that is missing or not made only of digits falls back
     * to DEFAULT_RETENTION_PERIOD.
     */
    private static String retentionPeriod = PropertyUtils.getInstance().getProperty("cdd.plugins.ansibletower.reporting.retention_period_in_days");
    private static final int DEFAULT_RETENTION_PERIOD = 1;
    /**
     * getRelativeFolderPath requires the execution id to be longer than this: TENANT_ID_LENGTH
     * characters of tenant, one separator character, then at least one character of execution id.
     */
    private static final int MINIMUM_EXECUTION_ID_LENGTH = 37;
    private static final int TENANT_ID_LENGTH = 36;

    /**
     * Prefixes a resource name with the API root and adds no slashes, so "credentials/" becomes
     * "/api/v2/credentials/".
     */
    public static String getAnsiblePath(String target){
        return "/api/v2/" + target;
    }

    /**
     * Wraps the status in brackets, for example "successful" gives "Status: [successful]".
     */
    public static String getStatusOfExecution(String status) {
        return String.format("Status: [%s]", status);
    }

    /**
     * Checks run in a fixed order: null map first, then presence of url, then the authentication
     * fields, and the URL format last.
     */
    static void validateEndpointProperties(Map<String, String> endpointProperties) {
        if (endpointProperties == null) {
            throw new PluginMissingInputException("endpointProperties");
        }

        PropertiesValidator.validateMissingProperties(endpointProperties, new String [] {"url"});
        validateEndpointAuthProperties(endpointProperties);
        URLValidator.validateURL("url", endpointProperties.get("url"));
    }

    /**
     * Only templateName is required here; templateParameters, credentials and scmBranch are
     * optional and are checked where they are read.
     */
    static void validateTaskProperties(Map<String, String> taskProperties)
    {
        if (taskProperties == null) {
            throw new PluginMissingInputException("taskProperties");
        }

        PropertiesValidator.validateMissingProperty(taskProperties, "templateName");
    }

    /**
     * Builds the launch request from URL, template name, an optional JSON body and the execution
     * context. Any exception raised inside, including credential lookup failures, unknown
     * credential names and JSON parse errors, is rethrown as AnsibleException whose message wraps
     * the original one.
     */
    public static RequestParameters getRequestParameters(Map<String, String> endpointProperties,
                                                         Map<String, String> taskProperties,
                                                         Map<String, String> executionContext) {
        RequestParameters parameters = new RequestParameters();
        try {
            // Resolved through getEndpointProperty, so this is the secondary URL once
            // runTemplateOnSecondaryServer is "true"; it is set first because the credential
            // lookup and the error link in setCredentials both read it from parameters.
            parameters.setUrl(getEndpointProperty(endpointProperties, "url"));
            // Validated before templateName is read, so a null task map fails with
            // PluginMissingInputException rather than a NullPointerException, although both end up
            // wrapped by the catch below.
            validateTaskProperties(taskProperties);
            String templateName = taskProperties.get("templateName");
            parameters.setTemplateName(templateName);
            String templateParam = taskProperties.get("templateParameters");
            String credentials = taskProperties.get("credentials");

            Map<String, Object> credentialsMap = null;
            JSONObject requestJsonObject = null;
            if (StringUtils.isNotBlank(credentials)) {
                // Every credential page is fetched, one GET per page, before any name is matched.
                List<AnsibleCredential> allCredentials = getAnsibleCredentialList(endpointProperties, parameters.getUrl());

                // get the credentials from user input - it is comma separated list
                List<String> taskCredentials = Arrays.asList(credentials.trim().split("\\s*,\\s*"));

                // After the split above, an input of " ssh , vault " becomes ["ssh", "vault"];
                // setCredentials throws when any name is unknown to Tower.
                credentialsMap = setCredentials(allCredentials, taskCredentials, parameters);
            }

            if (StringUtils.isNotBlank(templateParam)) {
                JSONParser parser = new JSONParser();
                // templateParameters must be a JSON object: text that isn't JSON throws a
                // ParseException, and a JSON array or scalar fails this cast.
                requestJsonObject = (JSONObject) parser.parse(templateParam);
                if (MapUtils.isNotEmpty(credentialsMap)) {
                    // The "credentials" key from the lookup overwrites any key of the same name in
                    // the user's template parameters.
                    requestJsonObject.putAll(credentialsMap);
                }
            } else if (MapUtils.isNotEmpty(credentialsMap)) {
                // With no template parameters, the body holds only the credential id list.
                requestJsonObject = new JSONObject(credentialsMap);
            }
            // Runs last so scm_branch lands in whichever body was built, or in a new one holding
            // only the branch; if the result is still null, no entity is set and the request
            // carries no body.
            requestJsonObject = handleSCMBranch(taskProperties, requestJsonObject);
            if (null != requestJsonObject) {
                HttpEntity entity = getJsonEntity(requestJsonObject.toJSONString());
                parameters.setEntity(entity);
            }
            // Stored even when null; getExecContextFromAnsibleJob later writes into whatever map
            // parameters returns here.
            parameters.setExecutionContext(executionContext);
        } catch (Exception e) {
            String errorMsg = String.format("An error occurred while trying to get request body parameters from specified inputs...Error is: [%s].", e.getMessage());
            logger.error(errorMsg, e);
            throw new AnsibleException(errorMsg);
        }
        return  parameters;
    }

    /**
     * A non-blank branch overwrites any scm_branch key from templateParameters; a blank one
     * returns the object untouched, null included.
     */
    private static JSONObject handleSCMBranch(Map<String, String> taskProperties, JSONObject requestJsonObject) {
        String scmBranch = taskProperties.get("scmBranch");
        if (StringUtils.isNotBlank(scmBranch)) {
            logger.debug("Adding specified SCM branch: [{}] to the request payload.", scmBranch);
            if (null == requestJsonObject) {
                requestJsonObject = new JSONObject();
            }
            requestJsonObject.put("scm_branch", scmBranch);
        }
        return requestJsonObject;
    }

    /**
     * Looks up the id of the workflow template with the given name; returns null if none matches.
     */
    public static String fetchWorkflowTemplateId(String templateName, Map<String, String> endpointProperties) {
        // The base URL goes through getEndpointProperty, so the secondary server is searched once
        // the flag is set. The search query can also match other names, so the loop below keeps
        // the first template whose field value equals the name ignoring case. Any failure, request
        // errors included, is rethrown as AnsibleException with the same message.
        try {
            String baseUrl = getEndpointProperty(endpointProperties, "url");

            String path = UriBuilder.fromPath(baseUrl)
                    .path("/api/v2/workflow_job_templates/")
                    .queryParam("search", templateName).build().toString();

            AnsibleTowerResponse<AnsibleTemplatesList> ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleTemplatesList.class, endpointProperties);

            // A response without a body is treated like no match and yields null.
            if (null != ansibleTowerResponse.getResponse()) {
                List<AnsibleTemplate> templateList = ansibleTowerResponse.getResponse().getList();

                if (CollectionUtils.isNotEmpty(templateList)) {
                    for (AnsibleTemplate template : templateList) {
                        if (template.getFieldAndValue().getValue().equalsIgnoreCase(templateName)) {
                            logger.debug("Workflow template: [{} -> {}] found.", templateName, template.getId());
                            return template.getId();
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new AnsibleException(e.getMessage());
        }
    }

    /**
     * Returns a map with the single key "credentials" holding the Tower ids of the chosen
     * credentials, in the order of allCredentials rather than the user's order. Names are compared
     * exactly, case included. A name the user lists twice adds no second id, because the filter
     * walks allCredentials. Two Tower credentials sharing a name both contribute their ids.
     */
    protected static Map<String, Object> setCredentials(List<AnsibleCredential> allCredentials, List<String> taskCredentials, RequestParameters parameters) {
        Map<String, Object> credentialsMap = new HashMap<>();

        List<String> allCredentialNames = allCredentials.stream().
                map(AnsibleCredential::getName).
                collect(Collectors.toList());

        // we got the credentials from user input - check that it match with all existing credentials
        String invalidCredentials = taskCredentials.stream().filter(e -> !allCredentialNames.contains(e)).collect(Collectors.joining(","));

        // Example: Tower names ["ssh", "vault"] and input ["ssh", "git"] give invalidCredentials
        // "git" and the exception below; a blank string means every name matched.
        if (StringUtils.isBlank(invalidCredentials)) {
            List<AnsibleCredential> userSelectedCredentials = allCredentials.stream().filter(e -> taskCredentials.contains(e.getName())).collect(Collectors.toList());
            credentialsMap.put("credentials", userSelectedCredentials.stream().map(AnsibleCredential::getId).collect(Collectors.toList()));
            return (credentialsMap);
        }
        else {
            // The message embeds an HTML link made from the request URL plus "/#/credentials".
            throw new AnsibleCredentialException("Credential [" + invalidCredentials + "] are not found in Ansible Tower.  See:  [<a href=" + parameters.getUrl() + "/#/credentials>Link to credentials</a>]");
        }
    }

    /**
     * Follows Tower's pagination: each page's next value is a server-relative path, joined to
     * baseUrl by concatURLs, and the loop ends when next is null. Items accumulate in page order,
     * and request exceptions propagate to the caller.
     */
    public static List<AnsibleCredential> getAnsibleCredentialList(Map<String, String> endpointProperties, String baseUrl) throws IOException, URISyntaxException {

        List<AnsibleCredential> ansibleCredentials = new ArrayList<>();

        // get credentials <id, name> from Ansible Tower
        String path = getPathToCredentials(baseUrl);
        AnsibleTowerResponse<AnsibleCredentialsList> ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleCredentialsList.class, endpointProperties);

        AnsibleCredentialsList ansibleCredentialsList = ansibleTowerResponse.getResponse();
        ansibleCredentials.addAll(ansibleCredentialsList.getList());

        while (null != ansibleCredentialsList.getNext()) {
            path = concatURLs(baseUrl, ansibleCredentialsList.getNext());
            ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleCredentialsList.class, endpointProperties);
            ansibleCredentialsList = ansibleTowerResponse.getResponse();
            ansibleCredentials.addAll(ansibleCredentialsList.getList());
        }

        return ansibleCredentials;
    }

    /**
     * UriBuilder appends the credentials path to the given base URL.
     */
    private static String getPathToCredentials(String path) {
        return UriBuilder.fromPath(path)
                .path(AnsibleUtils.getAnsiblePath("credentials/")).build().toString();
    }

     /**
      * ContentType.APPLICATION_JSON sends the body as application/json with UTF-8 encoding.
      */
     private static HttpEntity getJsonEntity(String body) {
         return new StringEntity(body, ContentType.APPLICATION_JSON);
    }

    /**
     * Sets the deployment changes on the result when deployment build numbers are present.
     */
    public static ExternalTaskResult setDeploymentChange(ExternalTaskInputs externalTaskInputs, ExternalTaskResult externalTaskResult) {
        // Returns the same result object; a null or empty list leaves it unchanged.
        List<PluginModelApplicationVersionChange> deploymentBuildNumbers = externalTaskInputs.getDeploymentBuildNumbers();

        if (CollectionUtils.isNotEmpty(deploymentBuildNumbers)) {
            logger.debug("Setting deployment change {}", deploymentBuildNumbers.stream().map(val -> val.getApplication() + ":" + val.getApplicationVersion()).collect(Collectors.toList()));
            externalTaskResult.setDeploymentChange(deploymentBuildNumbers);
        }
        return externalTaskResult;
    }

    /**
     * A blank method falls back to requiring username and password. The value is upper-cased
     * before the enum lookup, so "bearer" is accepted as BEARER. An unknown value raises
     * PluginInvalidInputException. Any other AnsibleMethod constant reaches the default branch and
     * requires no extra fields.
     */
    private static void validateEndpointAuthProperties(Map<String, String> properties) {
        String authTypeString = properties.get("authenticationMethod");

        if (StringUtils.isNotBlank(authTypeString)) {
            if (!EnumUtils.isValidEnum(AuthenticationMethod.class, authTypeString.toUpperCase())) {
                throw new PluginInvalidInputException("authenticationMethod", authTypeString, PluginInvalidInputException.InvalidationReason.VALUE_NOT_IN_ENUMERATION);
            }

            AuthenticationMethod authMethod = EnumUtils.getEnum(AuthenticationMethod.class, authTypeString.toUpperCase());

            switch (authMethod) {
                case BEARER:
                    PropertiesValidator.validateMissingProperty(properties, "apiToken");
                    break;
                case BASIC:
                    PropertiesValidator.validateMissingProperty(properties, "username");
                    PropertiesValidator.validateMissingProperty(properties, "password");
                    break;
                default:
                    break;
            }
        } else {
            PropertiesValidator.validateMissingProperty(properties, "username");
            PropertiesValidator.validateMissingProperty(properties, "password");
        }
    }

    /**
     * Null passes through; strings within the limit come back unchanged, and ("abcdef", 3) gives
     * "abc".
     */
    public static String truncate(String str, int limit) {
        if (str == null)
            return null;
        return (str.length() <= limit) ? str: str.substring(0, limit);
    }

    /**
     * Username and password with no proxy URL fail the first check; a username without a password,
     * or the reverse, fails the second. All three empty pass.
     */
    public static void validateProxyProperties(String proxyUrl, String proxyUsername, String proxyPassword) {
        if (!(StringUtils.isEmpty(proxyUsername) && StringUtils.isEmpty(proxyPassword)) && StringUtils.isEmpty(proxyUrl)) {
            throw new IllegalArgumentException("username / password without url received in endpoint");
        } else if ((StringUtils.isEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) || (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isEmpty(proxyPassword))) {
            throw new IllegalArgumentException("username and password must both exist or be missing");
        }
    }

    /**
     * Fetch execution context from job object sent by Ansible Tower
     * @param ansibleJob
     * @return executionContext
     */
    public static Map<String, String> getExecContextFromAnsibleJob(AnsibleJob ansibleJob, RequestParameters parameters) {
        // Writes into the map held by parameters, which must therefore be non-null;
        // request_counter grows by one on each call for the same context.
        Map<String, String> executionContext = parameters.getExecutionContext();
        executionContext.put("job_name", ansibleJob.getName());
        executionContext.put("status", ansibleJob.getStatus());
        // The job's url is a server-relative path; concatURLs drops the doubled slash when the
        // base ends with "/".
        executionContext.put("job_url", concatURLs(parameters.getUrl(), ansibleJob.getUrl()));
        executionContext.put("request_counter", requestCounterIncrement(executionContext));
        return executionContext;
    }

    public static String concatURLs(String baseUrl, String jobUrl) {
        if (StringUtils.isNotBlank(jobUrl) && baseUrl.endsWith("/") && jobUrl.startsWith("/")) {
            return baseUrl + jobUrl.substring(1);
        }
        return baseUrl + jobUrl;
    }

    /**
     * A missing counter counts as "0", so the first call stores "1"; a non-integer value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static String requestCounterIncrement(Map<String, String> executionContext) {
        String requestCounter = executionContext.getOrDefault("request_counter", "0");
        int reqCounter = Integer.parseInt(requestCounter);
        reqCounter++;
        return Integer.toString(reqCounter);
    }

    /**
     * Ten percent per request, capped: 3 gives 30, 7 gives 70, and 8 or more gives 80.
     */
    public static float getProgressOfExecution(int requestCounter) {
        return requestCounter > 7 ? 80f : requestCounter * 10 ;
    }

    /**
     * Downloads the job output and stores it in a file.
     * Returns the link to the file, or an error message if the output could not be stored.
     */
    public static String writeJobLogToFile(String downloadUrl, String jobId, Map<String, String> endPointProperties, RequestParameters parameters) {
        // Failures are not thrown. Any exception, including a non-200 status, is logged and its
        // message plus "<br/>" is returned in place of the link. The client is closed in finally
        // whether or not the write succeeded.
        CloseableHttpClient client = null;
        try {
            HttpRequestBase request = RestClientUtils.getRequestGet(downloadUrl, null);
            client = RestClientUtils.getClient(endPointProperties, request);

            HttpResponse response = RestClientUtils.execGetRequestWithoutHandler(client, endPointProperties, downloadUrl, request);

            // Thrown only to be caught below, where the status line's reason phrase becomes part
            // of the returned message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new AnsibleRequestException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
            }

            return writeFile(response, jobId, parameters, homeFolderBaseURL);
        }
        // checkstyle.off: IllegalCatch
        catch (Exception e) {
        // checkstyle.on: IllegalCatch
            String internalErrorMessage = "Could not store job output";
            String errorMessage = StringUtils.isEmpty(e.getMessage()) ? internalErrorMessage : String.format("%s - %s.", internalErrorMessage, e.getMessage());
            logger.error(internalErrorMessage, e);
            return errorMessage + "<br/>";
        } finally {
            if (null != client) {
                try {
                    client.close();
                } catch (IOException e) {
                    logger.warn("Error closing client: ", e);
                }
            }
        }
    }

    /**
     * 1. Calculate relative path to store Job Logs
     * 2. Generate absolute path by attaching home folder and relative path
     * 3. Create folder structure if not exists
     * 4. Get HTTP input stream of Job output and write to a file
     *
     *
     * @param response
     * @param jobId
     * @param parameters
     * @param sharedFilePath
     * @return link to the written file
     */
    private static String writeFile(HttpResponse response, String jobId, RequestParameters parameters, String sharedFilePath) {
        // Returns the link text for the written file. It throws AnsibleJobLogException when the
        // folder can't be created or the copy fails, and writeJobLogToFile turns those exceptions
        // into a message.
        String fileHTMLReferenceLink = "";

        if (StringUtils.isNotBlank(sharedFilePath)) {
            logger.debug("Using shared file system path: [cdd.plugins.ansibletower.home_folder_base_url = {}].", sharedFilePath);
            // The trailing separator keeps the shared base and the relative path from running
            // together when they are concatenated for the link.
            if (!sharedFilePath.endsWith(File.separator)) {
                sharedFilePath = sharedFilePath + File.separator;
            }
        }

        // The file always lands under the home folder, at
        // artifacts/<date>/<tenant>/plugins/ansibletower/<execution>/job_<jobId>.txt relative to
        // it; getRelativeFolderPath throws if the execution id is unusable.
        String homeFolder = HomeFolderHolder.getHomeFolder() + File.separator;
        String relativeFolderPath = getRelativeFolderPath(parameters.getExecutionContext());

        String folderStructure = homeFolder.concat(relativeFolderPath);
        logger.debug("Shared file system path: [{}], Home folder: [{}], Folder structure: [{}]", sharedFilePath, homeFolder, folderStructure);

        Boolean created = createFolderStructure(folderStructure);

        if (created) {
            String fileName = String.format("job_%s.txt", jobId);
            String absolutePath = folderStructure.concat(fileName);

            HttpEntity entity = response.getEntity();

            // try-with-resources closes both streams, and FileOutputStream overwrites an existing
            // file of the same name.
            try (FileOutputStream out = new FileOutputStream(absolutePath);
                 InputStream is = entity.getContent()) {

                // Copies the entity in 4096-byte chunks until read returns -1.
                int len = 0;
                byte[] buffer = new byte[4096];
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                // The link uses the same relative path and file name; only the base differs
                // between the shared path and the home folder.
                if (StringUtils.isNotBlank(sharedFilePath)) {
                    fileHTMLReferenceLink = sharedFilePath.concat(relativeFolderPath).concat(fileName);
                } else {
                    fileHTMLReferenceLink = homeFolder.concat(relativeFolderPath).concat(fileName);
                }
                logger.debug("File written to path: [{}], Link generated: [{}]", absolutePath, fileHTMLReferenceLink);

                return fileHTMLReferenceLink;
            } catch (IOException e) {
                logger.error("An error occurred while trying to write job logs to a file: [{}]", e.getMessage(),e);
                throw new AnsibleJobLogException(e.getMessage());
            }
        } else {
            throw new AnsibleJobLogException("Log Folder: [" + folderStructure + "] could not be created");
        }
    }

    /**
     * Returns true when the path already exists; otherwise returns mkdirs' result, which is false
     * when the folders could not be created.
     */
    private static Boolean createFolderStructure(String folderStructure) {
        File directory = new File(folderStructure);
        Boolean created = true;
        if (!directory.exists()) {
            created = directory.mkdirs();
        }
        return created;
    }

    /**
     * Return relative Path of folder where file will be stored.
     * Folder format: artifacts/Date/Tenant Id/plugins/ansibletower/Execution Id/
     * @return
     */
    public static String getRelativeFolderPath(Map<String, String> executionContext) {
        // Example: a 36-character tenant id, one separator character and "abc" make a 40-character
        // id, which gives tenant = the first 36 characters and execution = "abc". Ids of 37
        // characters or fewer, or null, throw AnsibleJobLogException.
        String id = executionContext.get("executionId");
        if (StringUtils.isNotEmpty(id) && id.length() > MINIMUM_EXECUTION_ID_LENGTH) {
            String tenantId = id.substring(0, TENANT_ID_LENGTH);
            String executionId = id.substring(TENANT_ID_LENGTH + 1, id.length());
            StringBuilder sb = new StringBuilder("artifacts" + File.separator);
            sb.append(getDate() + File.separator);
            sb.append(tenantId + File.separator);
            sb.append("plugins" + File.separator + "ansibletower" + File.separator);
            sb.append(executionId + File.separator);
            logger.debug("Tenant id:[{}], Execution id:[{}], Relative path: [{}]", tenantId, executionId, sb.toString());
            return sb.toString();
        } else {
            throw new AnsibleJobLogException("Execution Id received in input is empty or invalid");
        }
    }

    /**
     * return current date plus the retention period in days, in format - yyyyMMdd
     */
    public static String getDate() {
        // With retentionPeriod "3" the folder name is three days after today as yyyyMMdd.
        // StringUtils.isNumeric rejects signs and decimals, so "-2" or "1.5" use the default of
        // one day.
        int retentionPeriodDays;
        if (StringUtils.isNumeric(retentionPeriod)) {
            retentionPeriodDays = Integer.parseInt(retentionPeriod);
        } else {
            retentionPeriodDays = DEFAULT_RETENTION_PERIOD;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, retentionPeriodDays);

        // SimpleDateFormat is not thread-safe, so synchronize
        synchronized (DATE_FORMATTER) {
            return DATE_FORMATTER.format(c.getTime());
        }
    }

    /**
     * Logs at warn only when the status constant's name is exactly "Failed", and at info
     * otherwise.
     */
    public static void logMessage(ExternalTaskResult externalTaskResult) {
        String msg = String.format("Task is [%s], Detailed: [%s]", externalTaskResult.getExecutionStatus(), externalTaskResult.getDetailedInfo());
        if (externalTaskResult.getExecutionStatus().name().equals("Failed")) {
            logger.warn(msg);
        } else {
            logger.info(msg);
        }
    }

    /**
     * Set output parameters defined in Service configuration in Profiles by using metadata reference
     * and value.
     * Logic: 1. Get parameters with metadata, 2. Read value using metadata, 3. Set output parameter
     * in result using Name and extracted value
     * @param responseAsText
     * @param taskInputs
     * @param result
     */
    public static void setOutparametersInProfiles(String responseAsText, ExternalTaskInputs taskInputs, ExternalTaskResult result) {
        // Stops with a warning and sets nothing when there are no profiles, no profile named by
        // outputProfile, no service matching SERVICE_URL, or no output parameters. A blank
        // metadata value throws AnsibleException mid-loop, and parameters handled before it stay
        // set on the result.
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        Map<String, String> executionContext = taskInputs.getExecutionContext();

        String outputProfile = taskProperties.get("outputProfile");
        Profiles profiles = ProfilesHolder.getInstance().getProfiles();
        if (null == profiles) {
            logger.warn("No Profiles found!");
            return;
        }
        Profile profile = profiles.getProfileByName(outputProfile);
        if (null == profile) {
            logger.warn("No Profile found by name: [{}].", outputProfile);
            return;
        }

        String serviceUrl = executionContext.get("SERVICE_URL");
        ProfileService profileService = profile.getServiceByUrl(serviceUrl);

        if (null == profileService) {
            logger.warn("No Profile service found by url: [{}].", serviceUrl);
            return;
        }
        List<ProfileParameter> outputParameters = profileService.getTaskOutputParameters();
        if (CollectionUtils.isEmpty(outputParameters)) {
            logger.warn("No Output parameters found for Profile: [{}] and Service url: [{}].", outputProfile, serviceUrl);
            return;
        }

        for (ProfileParameter parameter : outputParameters) {
            String metadata = parameter.getMetadata();
            String paramName = parameter.getName();

            if (StringUtils.isBlank(metadata)) {
                String errorMsg = String.format("Metadata is missing, can't set output parameter value for: [%s]", paramName);
                throw new AnsibleException(errorMsg);
            }

            // Evaluates the metadata as a JSONPath expression against the raw response text; under
            // JsonPath's default configuration a missing definite path throws instead of returning
            // null.
            Object value = JsonPath.read(responseAsText, metadata);
            logger.debug("Name: [{}], Metadata: [{}], Value: {}", paramName, metadata, value);

            // A null value becomes an empty string; any other value is set through toString, so
            // arrays and objects keep their string form.
            result.setOutputParameter(paramName, (null != value) ? value.toString() : "");
        }
    }

    /**
     * name__contains makes Tower return every template whose name includes the filter, not just
     * exact matches.
     */
    private static String getPathToJobTemplates(String path, String filter) {
        return UriBuilder.fromPath(path)
                .path(getAnsiblePath("job_templates/"))
                .queryParam("name__contains", filter).build().toString();
    }

    /**
     * Reads the raw "url" key instead of calling getEndpointProperty, so this always queries the
     * primary server. IO and URI errors become AnsibleJobLogException, and the returned body may
     * be null.
     */
    public static AnsibleTemplatesList getJobTemplates(Map<String, String> endpointProperties, String filter) {

        String baseUrl = endpointProperties.get("url");

        // get job templates filtered by name from Ansible Tower
        String path = getPathToJobTemplates(baseUrl, filter);
        try {
            AnsibleTowerResponse<AnsibleTemplatesList> ansibleTowerResponse = RestClientUtils.execGetRequestWithHandler(path, AnsibleTemplatesList.class, endpointProperties);

            return ansibleTowerResponse.getResponse();
        } catch (URISyntaxException | IOException e) {
            String errorMsg = String.format("An error occurred while trying to get job templates. Error is: [%s].", e.getMessage());
            logger.error(errorMsg, e);
            throw new AnsibleJobLogException(errorMsg);
        }
    }

    public static void isSecondaryServerRequired(Map<String, String> executionContext, ExternalTaskInputs taskInputs) {

        // When secondary use is off, any earlier runTemplateOnSecondaryServer flag is removed, so
        // getEndpointProperty falls back to the primary keys.
        if (!checkIfTrue(taskInputs.getEndPointProperties().get("useSecondaryURLAndCredentials"))) {
            logger.debug("[useSecondaryURLAndCredentials] endpoint property is not selected.");
            taskInputs.getEndPointProperties().remove("runTemplateOnSecondaryServer");
            return;
        }

        logger.debug("[useSecondaryURLAndCredentials] endpoint property is selected.");

        // A decision already recorded in the context is copied over and the template lookups are
        // skipped.
        if (executionContext.containsKey("runTemplateOnSecondaryServer")) {
            logger.debug("HTTP Client code is deep nested with endpoint properties only. Setting [RUN_TEMPLATE_ON_SECONDARY_SERVER={}] flag to endpoint properties also to avoid repetitive API calls.", executionContext.get("runTemplateOnSecondaryServer"));
            taskInputs.getEndPointProperties().put("runTemplateOnSecondaryServer", executionContext.get("runTemplateOnSecondaryServer"));
            return;
        }

        String templateName = taskInputs.getTaskProperties().get("templateName");

        Map<String, String> endPointProperties = taskInputs.getEndPointProperties();

        // runBuild is checked first, so a service URL containing both markers is handled as a job
        // template; a URL matching neither records no decision.
        if (runJobTemplate(executionContext)){
            handleJobTemplate(endPointProperties, executionContext, templateName);
        } else if (runWorkflowTemplate(executionContext)) {
            handleWorkflowTemplate(endPointProperties, executionContext, templateName);
        }
        logger.debug("HTTP Client code is deep nested with endpoint properties only. Setting [RUN_TEMPLATE_ON_SECONDARY_SERVER={}] flag to endpoint properties also to avoid repetitive API calls.", executionContext.get("runTemplateOnSecondaryServer"));
        // Copies whatever decision the context holds. It is null when neither handler recorded
        // one, and checkIfTrue(null) is false, so the primary keys stay in use.
        taskInputs.getEndPointProperties().put("runTemplateOnSecondaryServer", executionContext.get("runTemplateOnSecondaryServer"));
    }

    /**
     * Found on the primary server: the template id is stored and the decision is "false". Not
     * found with a secondaryUrl present: the decision is "true". Not found without one: nothing is
     * recorded. The lookup URL comes from getEndpointProperty.
     */
    private static void handleWorkflowTemplate(Map<String, String> endPointProperties, Map<String, String> executionContext, String templateName) {
        String templateId = fetchWorkflowTemplateId(templateName, endPointProperties);

        if (StringUtils.isNotBlank(templateId)) {
            executionContext.put("templateId", templateId);
            logger.debug("Saving workflow template id: [{}] into context.", templateId);

            logger.debug("[{}] workflow template exists on primary Ansible Server: [{}].", templateName, endPointProperties.get("url"));
            executionContext.put("runTemplateOnSecondaryServer", Boolean.FALSE.toString());
            return;
        } else {

            logger.warn("[{}] workflow template doesn't exists on primary Ansible Server: [{}].", templateName, endPointProperties.get("url"));

            // check if secondary server url is present, if yes execute on Secondary server
            String secondaryServer = endPointProperties.get("secondaryUrl");
            if (StringUtils.isNotBlank(secondaryServer)) {
                logger.debug("Secondary Server: [{}] will be used to execute workflow template.", secondaryServer);
                executionContext.put("runTemplateOnSecondaryServer", Boolean.TRUE.toString());
            }
        }
    }

    /**
     * getJobTemplates always queries the primary server. Its name__contains results can include
     * partial matches, so only a case-insensitive exact match counts as existing there.
     */
    private static void handleJobTemplate(Map<String, String> endPointProperties, Map<String, String> executionContext, String templateName) {
        AnsibleTemplatesList templates = getJobTemplates(endPointProperties, templateName);

        // A response without a body is handled the same as no matching template.
        if (null != templates) {

            for (AnsibleTemplate template : templates.getList()) {
                if (template.getFieldAndValue().getValue().equalsIgnoreCase(templateName)) {
                    logger.debug("[{}] job template exists on primary Ansible server: [{}].", templateName, endPointProperties.get("url"));
                    executionContext.put("runTemplateOnSecondaryServer", Boolean.FALSE.toString());
                    return;
                }
            }
        }

        logger.warn("[{}] job template doesn't exists on primary Ansible Server: [{}].", templateName, endPointProperties.get("url"));

        // check if secondary server url is present, if yes execute on Secondary server
        String secondaryServer = endPointProperties.get("secondaryUrl");
        if (StringUtils.isNotBlank(secondaryServer)) {
            logger.debug("Secondary Server: [{}] wil be used to execute job template.", secondaryServer);
            executionContext.put("runTemplateOnSecondaryServer", Boolean.TRUE.toString());
        }
    }

    /**
     * True only when SERVICE_URL is present and contains "run-workflow-template".
     */
    private static boolean runWorkflowTemplate(Map<String, String> executionContext) {
        return (null != executionContext.get("SERVICE_URL")) &&
                (executionContext.get("SERVICE_URL").contains("run-workflow-template"));
    }

    /**
     * True only when SERVICE_URL is present and contains "runBuild".
     */
    private static boolean runJobTemplate(Map<String, String> executionContext) {
        return (null != executionContext.get("SERVICE_URL")) &&
                (executionContext.get("SERVICE_URL").contains("runBuild"));
    }

    /**
     * Null, blank and any text but "true" in some letter case give false; "TRUE" gives true, "yes"
     * gives false.
     */
    public static boolean checkIfTrue(String flag) {
        return StringUtils.isNotBlank(flag) && flag.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    /**
     * With runTemplateOnSecondaryServer "true", key "url" is read from "secondaryUrl"; otherwise
     * the key is read as given.
     */
    public static String getEndpointProperty(Map<String, String> endpointProperties, String key) {

        if (checkIfTrue(endpointProperties.get("runTemplateOnSecondaryServer"))) {
            return endpointProperties.get(SECONDARY_KEY + StringUtils.capitalize(key));
        }
        return endpointProperties.get(key);
    }
}
