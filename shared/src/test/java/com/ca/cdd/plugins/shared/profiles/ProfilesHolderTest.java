/*
 * Tests that ProfilesHolder files properties under its profile key into Profiles, and that bad
 * keys raise ManifestException. Each load goes through the shared singleton, so setProfileKey and
 * handleChange run again for every case.
 */
package com.ca.cdd.plugins.shared.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

public class ProfilesHolderTest {

    private static final String KEY = "cdd.plugins.ansibletower.profiles";

    private static Profiles load(String... lines) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(String.join("\n", lines)));
        ProfilesHolder holder = ProfilesHolder.getInstance();
        // The test expects this short key to select the keys under KEY and leave the other
        // plugin's line alone.
        holder.setProfileKey("ansibletower");
        holder.handleChange(properties);
        return holder.getProfiles();
    }

    @Test
    public void filesEachPropertyIntoItsProfileServiceAndParameterInIndexOrder() throws IOException {
        Profiles profiles = load(KEY + ".default_profile=Prod", KEY + ".2.name=Prod",
                KEY + ".2.services.1.name=runJobTemplate", KEY + ".2.services.1.type=TASK",
                KEY + ".2.services.1.task_input_parameters.10.display_name=Tenth",
                KEY + ".2.services.1.task_input_parameters.2.display_name=Second",
                KEY + ".2.services.1.task_output_parameters.1.metadata=$.status",
                KEY + ".2.endpoint_template.endpoint_input_parameters.1.display_name=Region",
                "cdd.plugins.other.profiles.1.name=Other");

        assertEquals("Prod", profiles.getDefaultProfile());
        // One profile only: the line under another plugin's key is not filed, and default_profile
        // does not become a profile.
        assertEquals(1, profiles.getMap().size());
        Profile profile = profiles.getProfileByName("Prod");
        assertSame(profile, profiles.getProfileByIndex(2));
        // Lower-case task still finds the service filed with type TASK.
        ProfileService service = profile.getServiceByNameAndType("runJobTemplate", "task");
        // Index 2 before 10 shows numeric order; string order would put 10 first.
        assertEquals(Arrays.asList("Second", "Tenth"),
                service.getTaskInputParameters().stream().map(ProfileParameter::getDisplayName).collect(Collectors.toList()));
        assertEquals("$.status", service.getTaskOutputParameters().get(0).getMetadata());
        // The same name with another type gives null.
        assertNull(profile.getServiceByNameAndType("runJobTemplate", "test_source"));
        assertEquals("Region", profile.getEndpointTemplate().getEndpointInputParameters().get(0).getDisplayName());
    }

    @Test
    public void badIndexOrUnknownPropertyRaisesManifestException() {
        // A non-numeric profile index, a non-numeric service index and an unknown parameter field
        // each raise ManifestException.
        assertThrows(ManifestException.class, () -> load(KEY + ".first.name=Prod"));
        assertThrows(ManifestException.class, () -> load(KEY + ".1.services.first.name=runJobTemplate"));
        assertThrows(ManifestException.class, () -> load(KEY + ".1.services.1.task_input_parameters.1.colour=blue"));
    }
}
