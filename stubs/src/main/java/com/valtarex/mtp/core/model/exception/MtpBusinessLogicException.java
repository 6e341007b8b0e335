// Stand-in for the MTP platform: a business rule failure with a programmatic name and its parameters.
package com.valtarex.mtp.core.model.exception;

import java.util.Arrays;

public class MtpBusinessLogicException extends RuntimeException
{
	public MtpBusinessLogicException(Throwable cause, String programmaticName, Object... localizationParameters)
	{
		super(programmaticName + " " + Arrays.toString(localizationParameters), cause);
	}
}
