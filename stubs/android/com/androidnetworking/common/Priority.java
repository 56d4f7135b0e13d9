// Stand-in for Fast Android Networking (not served here): request priority. OkHttp has no
// priorities, so the stand-in accepts the value and ignores it.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
