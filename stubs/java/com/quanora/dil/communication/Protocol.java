// Stand-in for the maker's transport protocol names (not available here).
package com.quanora.dil.communication;

public enum Protocol {
    TCP
}
