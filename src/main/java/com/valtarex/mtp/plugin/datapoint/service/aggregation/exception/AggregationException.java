/*
 * Wraps an aggregation failure as a business-logic exception that carries a cause, a programmatic
 * name and localization parameters.
 */
package com.valtarex.mtp.plugin.datapoint.service.aggregation.exception;

import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;

public class AggregationException extends MtpBusinessLogicException {

	/**
	 * Hands all three arguments to the parent constructor as given; the parameter list may be
	 * empty.
	 */
	public AggregationException(Throwable cause, String programmaticName, Object... localizationParameters) {
		super(cause, programmaticName, localizationParameters);
	}
}
