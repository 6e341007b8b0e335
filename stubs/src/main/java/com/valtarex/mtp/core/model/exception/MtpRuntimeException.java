// Stand-in for the MTP platform: the platform's exception with an HTTP status and a programmatic name.
package com.valtarex.mtp.core.model.exception;

import org.springframework.http.HttpStatus;

public class MtpRuntimeException extends RuntimeException
{
	public MtpRuntimeException(Throwable cause, HttpStatus status, String programmaticName)
	{
		super(status + " " + programmaticName, cause);
	}
}
