/*
 * Carries a module and method fixed at construction plus a session id set later. Only sessionId
 * has accessors, so module and method are read only when the object is serialised.
 */
package com.beldenia.androidbrowser.util.im;

/**
 * IM服务器请求的公共部分：模块、方法与会话
 */
public class RequestMsg {
    private String module;

    private String method;

    private String sessionId;

    public RequestMsg(String module, String method) {
        this.module = module;
        this.method = method;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
