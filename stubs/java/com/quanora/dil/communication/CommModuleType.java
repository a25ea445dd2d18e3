// Stand-in for the maker's communication module types (not available here).
package com.quanora.dil.communication;

public enum CommModuleType {
    GSM
}
