package com.welvera.easy.services.link.rules;

import com.welvera.easy.link.Link;

import java.util.Collection;
import java.util.List;

/**
 * Interface for the rule manager
 */
public interface RulesManager {

    /**
     * Validate a collection of links.
     * @param links, can not be NULL.
     * @param rulesToApply, can not be NULL
     * @throws RuleException when the validation fails 
     */
    void validate(Collection<Link> links, List<String>rulesToApply);
}
