/*
 * Declares read access to an HTTP request's headers, parameters, URI, URL, method, query, content
 * type and remote address, plus setters for character encoding and attributes.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {

    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String key);

    String getParameter(String key);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    String getQueryString();

    String getContentType();

    String getRemoteAddr();

    void setCharacterEncoding(String s);

    boolean isSupportAttr();

    Object getAttribute(String s);

    void setAttribute(String s, Object o);
}
