// Stand-in for the Facebook SDK (not the real library).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
