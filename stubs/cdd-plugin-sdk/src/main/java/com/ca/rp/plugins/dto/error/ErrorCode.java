// Stand-in for CDD's plug-in SDK, written from this project's callers: not the maker's code.
package com.ca.rp.plugins.dto.error;

public enum ErrorCode {
    UNEXPECTED
}
