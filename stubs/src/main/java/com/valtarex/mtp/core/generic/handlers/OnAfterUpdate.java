// Stand-in for the MTP platform: the handler type that the host calls.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnAfterUpdate
{
	JsonNode onAfterUpdate(JsonNode data);
}
