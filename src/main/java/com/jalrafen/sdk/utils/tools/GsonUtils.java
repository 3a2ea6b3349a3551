/*
 * Lazily shares one Gson instance, created when getGson first loads the holder class.
 */
package com.jalrafen.sdk.utils.tools;

import com.google.gson.Gson;

public class GsonUtils {

	private static class GsonCreator{
		public static Gson mInstanse = new Gson();
	}
	
	public static Gson getGson(){
		return GsonCreator.mInstanse;
	}

}
