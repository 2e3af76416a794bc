/*
 * Callback that RequestOptimizer calls for each request dropped by optimization.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.entity.Request;

public interface RequestOptimizerAction {

	void onRemove(Request request);
}
