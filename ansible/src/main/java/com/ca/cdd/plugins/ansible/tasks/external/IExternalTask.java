/*
 * Common contract for the external actions that ExternalFactory builds: each one turns the task
 * inputs into a result, and it may throw.
 */
package com.ca.cdd.plugins.ansible.tasks.external;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface IExternalTask {

    ExternalTaskResult getExternalTaskResult(ExternalTaskInputs taskInputs) throws Exception;

}
