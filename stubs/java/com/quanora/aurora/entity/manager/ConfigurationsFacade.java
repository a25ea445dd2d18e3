// Stand-in for the maker's aurora entity facades (not available here): base class of the project's
// ConfigurationsFacade, which answers every lookup itself; no member of this class is used.
package com.quanora.aurora.entity.manager;

public class ConfigurationsFacade {
}
