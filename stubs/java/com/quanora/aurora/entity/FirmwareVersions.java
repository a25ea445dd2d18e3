// Stand-in for the maker's aurora entity library (not available here): a firmware version record (the
// project's FirmwareVersionsFacade only names the type).
package com.quanora.aurora.entity;

public class FirmwareVersions {
}
