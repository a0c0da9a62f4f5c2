package com.ca.cdd.plugins.ansible.model.templatesDto;

/**
 * An item of Ansible Tower's list of credentials: an id and a name, as a template has.
 */
public class AnsibleCredential extends AnsibleTemplate {
}
