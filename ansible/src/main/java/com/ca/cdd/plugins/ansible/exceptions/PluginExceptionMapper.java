/*
 * Maps exceptions thrown from resource methods to a 400 Bad Request whose body is a PluginErrorDto
 * with code UNEXPECTED and the exception message. It logs the message and the stack trace first.
 */
package com.ca.cdd.plugins.ansible.exceptions;

import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class PluginExceptionMapper implements ExceptionMapper<Exception> {

	private static final Logger logger = LoggerFactory.getLogger(PluginExceptionMapper.class);

	@Override
	public Response toResponse(Exception exception) {
		logger.error("ExceptionMapper caught an exception: [{}]", exception.getMessage(), exception);

		// An exception without a message gives null here.
		PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, exception.getMessage());

		return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).build();
	}
}
