/*
 * Jackson target for one page of a credentials listing: the "results" array fills the credential
 * list and "next" keeps the link to the following page, while unknown fields are ignored.
 */
package com.ca.cdd.plugins.ansible.model.ansibleLists;

import com.ca.cdd.plugins.ansible.model.templatesDto.AnsibleCredential;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnsibleCredentialsList {

    @JsonProperty(value = "results")
    private List<AnsibleCredential> credentialList;

    @JsonProperty(value = "next")
    private String next;

    /**
     * Returns the "results" entries as parsed, which is null when the JSON has no "results" field.
     */
    public List<AnsibleCredential> getList() {
        return credentialList;
    }

    public String getNext() {
        return next;
    }
}
