/*
 * Sends GET to /instance/modules with no query values and maps the reply with Gson onto Modules.
 */
package com.talrovel.requestsgson.async;

import com.talrovel.interfaces.RequestListener;
import com.talrovel.modelsgson.Modules;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetInstanceModules extends BaseGsonRequest<Modules> {

	private static final String PATH = "/instance/modules";

	public GetInstanceModules(RequestListener<Modules> list) {
		super(Method.GET, buildUrl(PATH), Modules.class, list);
	}
}
