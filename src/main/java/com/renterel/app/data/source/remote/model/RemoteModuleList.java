/*
 * Reply of the getList route: each RemoteModule holds a title, a btid and an ortm, the same two
 * form fields that ModulesApi.getModuleItems sends.
 */
package com.renterel.app.data.source.remote.model;

import java.util.List;

/**
 * One page of the remote module list. A page past the end has no result.
 */
public class RemoteModuleList {

    public List<RemoteModule> result;
    /** Base URL of the module zips, ending with a separator. */
    public String expressionTemplateURLHeader;
    /** The sign that the zip downloads carry. */
    public String sign;

    public static class RemoteModule {
        public String titl;
        public String btid;
        public String ortm;
    }
}
