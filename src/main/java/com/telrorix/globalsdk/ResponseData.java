/*
 * Response body shape: a return code and message, plus a result holding a session id and a banner
 * with action, link, image and name.
 */
package com.telrorix.globalsdk;

public class ResponseData {
    public int returnCode;
    public String returnMessage;
    public Result result;

    public class Result {
        public Banner banner;
        public String sessionId;
    }

    public class Banner {
        public String action;
        public String link;
        public String image;
        public String name;
    }
}
