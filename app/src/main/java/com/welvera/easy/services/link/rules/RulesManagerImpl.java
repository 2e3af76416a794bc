package com.welvera.easy.services.link.rules;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.rules.exception.RuleException;
import com.welvera.easy.services.link.rules.impl.ConnectionCodeRule;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;
import com.welvera.osgi.fw.utils.validation.Validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The rules manager offers methods to interact with rules.
 * It's able to manage and execute rules.
 */
@Component(immediate=true)
@Service(RulesManager.class)
public class RulesManagerImpl implements RulesManager {
    
    /** The rules list of all available rules.*/
    private Map<String, Validator<Collection<Link>>> rules;
    @Reference
    private ChannelDAO channelDao;
    
    /**
     * DM. Component activation. Creates the rules (no configuration
     * yet).
     */
    @Activate
    public void activate() {
        // Keys are the names callers pass in rulesToApply. ConnectionCodeRule keeps the channelDao
        // it receives here, so that reference has to be bound before activation.
        rules = new HashMap<String, Validator<Collection<Link>>>();
        rules.put("ConnectionCodeRule", new ConnectionCodeRule(channelDao));
    }
    
    /**
     * DM. Component deactivation. Remove the rules from the map.
     */
    @Deactivate
    public void deactivate() {
        // After this, every key counts as unknown, and validate throws for any rule name.
        rules.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(Collection<Link> links, List<String> rulesToApply) {
        // A null or empty rule list or link collection is rejected instead of being treated as
        // trivially valid.
        if (CollectionUtils.isNullOrEmpty(rulesToApply) || CollectionUtils.isNullOrEmpty(links)) {
            throw new RuleException("RulesManagerImpl validate: parameters are invalid");
        }
        // Rules run in list order and the first failure stops the rest. A duplicated name runs the
        // same rule again.
        for (String ruleKey : rulesToApply) {
            if (rules.containsKey(ruleKey)) {
                try {
                    rules.get(ruleKey).validate(links);
                } catch (ValidationException ex) {
                    throw new RuleException("RulesManagerImpl validate: validation of rule failed", ex);
                }
            } else {
                // An unknown name fails the whole call, even if earlier rules passed.
                throw new RuleException("RulesManagerImpl validate: try to run an unknown rule");
            }
        }
    }
    
    /**
     * DM. Service dependency (declarative and annotated).
     * 
     * @param channelDao service instance
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }
    
    protected void unbindChannelDao(ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }
    
}
