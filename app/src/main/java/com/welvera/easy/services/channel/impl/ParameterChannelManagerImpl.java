/*
 * Reads and changes channel parameters. Lookups filter each channel's parameter list, and writes
 * turn a catalog label into a numeric value, check it against the catalog and push it out. Both
 * write paths, updateParameter by id and duplicateParameterOnChannels by name across channels, end
 * in saveParameter. That method runs a fixed sequence: the mamc switch or KNX propagation, a
 * configuration save, an UPDATED event, an autolink refresh, a second save and an optional product
 * restart. It runs as an OSGi component whose collaborators are injected through the bind and
 * unbind methods at the bottom, and both write methods are synchronized on the instance.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.RestartType;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.filter.ResourceFilterParameterChannel;
import com.welvera.easy.channel.parameters.ParameterValuesValidator;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.MamcSwitchService;
import com.welvera.easy.services.channel.ParameterChannelManager;
import com.welvera.easy.services.link.AutomaticLinkService;
import com.welvera.easy.services.product.ProductKnxService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ParameterChannelManager.class)
public class ParameterChannelManagerImpl implements ParameterChannelManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ChannelKnxService channelKnxService;

    @Reference
    private MamcSwitchService mamcSwitchService;

    @Reference
    private AutomaticLinkService automaticLinkService;

    @Reference
    EventAdmin eventAdminService;

    @Reference
    ProductKnxService productKnxService;

    @Reference
    CatalogService catalogService;

    /**
     * A null channelId gathers all channels; otherwise only that one channel is filtered. Results
     * from every channel are joined in channel order, and a new ResourceFilterParameterChannel
     * applies the same filter map to each channel.
     */
    public List<Parameter> getParameters(Long channelId, Map<String, Object> filter) {
        List<Channel> channels = new ArrayList<>();
        if (channelId == null) {
            channels.addAll(channelDAO.getChannels(null));
        } else {
            channels.add(channelDAO.getChannel(channelId));
        }
        ArrayList<Parameter> params = new ArrayList<>();

        for (Channel channel : channels) {
            Collection<Parameter> filteredParam = new ResourceFilterParameterChannel().filter(channel.getParameterList(), filter);
            params.addAll(filteredParam);

        }

        return new ArrayList<>(params);
    }

    @Override
    public synchronized void duplicateParameterOnChannels(List<Channel> channels, Map<String, Object> parameterProperties) throws ChannelException {
        if (channels == null) {
            return;
        }
        // The name is read once, and the same properties map is then reused for every channel:
        // channel.id and id are overwritten before each save, so after the loop the map holds the
        // values for the last channel saved.
        String parameterName = (String) parameterProperties.get("name");

        for (Channel channel : channels) {
            Parameter parameter = null;
            try {
                parameter = findParameterInChannelByName(parameterName,channel);
            } catch (ChannelException ex) {
                logger.info("Impossible to find the parameter for the channel", ex);
                continue;
            }
            if (parameter != null) {
                parameterProperties.put("channel.id", channel.getId());
                parameterProperties.put("id", parameter.getId());
                saveParameter(channel, parameter, parameterProperties);
            }
        }
    }

    @Override
    public synchronized void updateParameter(Long channelId, Map<String, Object> properties) throws ChannelException {

        // The channel is looked up with the full properties map, and its id is written back as
        // channel.id, so the event posted later carries it.
        Channel channel = channelDAO.getChannel(channelId, properties);
        properties.put("channel.id", channel.getId());
        // The id may arrive as a String, which Long.valueOf parses and which throws
        // NumberFormatException on non-numeric text, or as a Long; any other type fails the cast.
        Long parameterId = properties.get("id") instanceof String ? Long.valueOf((String) properties.get("id")) : (Long) properties.get("id");
        // findParameterInChannel throws PARAMETER_NOT_FOUND for an unknown or null id instead of
        // returning null.
        Parameter parameter = findParameterInChannel(parameterId, channel);
        if (parameter == null) {
            logger.warn("The parameter is not valid");
            return;
        }
        saveParameter(channel, parameter, properties);

    }

    private void saveParameter(Channel channel, Parameter parameter, Map<String, Object> properties) throws ChannelException {
        // The value property is a catalog label, and the catalog turns it into a numeric string.
        // BigDecimal.equals also compares scale, so a new value of 1.0 against a stored 1 counts
        // as changed and goes through the full update.
        BigDecimal newValue = new BigDecimal(getParameterValueFromCatalog(properties, parameter));
        BigDecimal oldValue = parameter.getValue();

        boolean isValidParameter = validateParameter(parameter.getNameRef(), newValue);

        // Invalid and unchanged values both take the warning branch, with no KNX write, save or
        // event.
        if (isValidParameter && !newValue.equals(oldValue)) {
            // When the mamc switch reports that it handled the change, the parameter value is not
            // set here and nothing is sent through channelKnxService.
            boolean mamcDone = mamcSwitchService.switchMamcChannels(channel, parameter, newValue, oldValue, false);

            if (!mamcDone) {
                // propagate to KNX
                parameter.setValue(newValue);
                channelKnxService.setParameter(channel, parameter);
            }
            // Update channel in configuration
            channelDAO.updateChannelInConfiguration(channel);
            // Send update event 
            logger.debug("send Event {}", new Object[]{"com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED"});
            eventAdminService.postEvent(new Event("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED", properties));

            automaticLinkService.createOrUpdateAutolinks(channel);
            
            // Saving again after createOrUpdateAutolinks means the stored configuration reflects
            // the channel as that call left it.
            channelDAO.updateChannelInConfiguration(channel);

            RestartType restartType = parameter.getRestartType();
            // A null restart type does not equal NONE, so it also leads to restartProduct, with
            // null as the type.
            if (!RestartType.NONE.equals(restartType)) {
                productKnxService.restartProduct(channel, restartType);
            }
        } else {
            logger.warn("The parameter is not valid");
        }

    }

    /**
     * Only the first catalog entry for the name reference is checked. With no entry the value is
     * accepted; with one, enum values take precedence over a hex value, and an entry with neither
     * rejects every value.
     */
    private boolean validateParameter(String parameterNameRef, BigDecimal value) throws ChannelException {
        boolean valid = true;
        Collection<ParameterCatalog> parametersCatalog = catalogService.getParameters(Arrays.asList(parameterNameRef));
        if (!parametersCatalog.isEmpty()) {
            ParameterCatalog parameterCatalog = parametersCatalog.iterator().next();
            if (!parameterCatalog.getEnumValue().isEmpty()) {
                valid &= ParameterValuesValidator.validate(value, parameterCatalog.getEnumValue());
            } else if (parameterCatalog.getHexValue() != null) {
                valid &= ParameterValuesValidator.validate(value, parameterCatalog.getHexValue());
            } else {
                valid &= false;
            }
        }
        return valid;
    }

    /**
     * A label the catalog cannot resolve raises PARAMETER_ERROR before anything is changed, so
     * saveParameter stops with the parameter untouched.
     */
    private String getParameterValueFromCatalog(Map<String, Object> properties, Parameter parameter) throws ChannelException {
        String label = (String) properties.get("value");
        String value = catalogService.getParameterValue(parameter.getNameRef(), label);
        if (value == null) {
            throw new ChannelException("Value of parameter " + label + " not found in the catalog", ChannelExceptionCode.PARAMETER_ERROR);
        }
        return value;
    }

    /**
     * Linear search by id; a null id or no match logs a warning and throws PARAMETER_NOT_FOUND, so
     * callers never receive null.
     */
    private Parameter findParameterInChannel(Long id, Channel channel) throws ChannelException {
        if (id != null) {
            for (Parameter param : channel.getParameterList()) {
                if (id.equals(param.getId())) {
                    return param;
                }
            }
        }
        logger.warn("The parameter not found");
        throw new ChannelException("The parameter is not found", ChannelExceptionCode.PARAMETER_NOT_FOUND);
    }

    /**
     * Same search by name; a null name or a null channel is treated as not found.
     */
    private Parameter findParameterInChannelByName(String parameterName, Channel channel) throws ChannelException {
        if (parameterName != null && channel != null) {
            for (Parameter param : channel.getParameterList()) {
                if (parameterName.equals(param.getName())) {
                    return param;
                }
            }
        }
        logger.warn("The parameter not found");
        throw new ChannelException("The parameter is not found", ChannelExceptionCode.PARAMETER_NOT_FOUND);
    }

    /**
     * SCR calls these bind and unbind pairs as the referenced services arrive and leave.
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * Clearing only when the departing instance is the bound one keeps a replacement that was
     * bound before this unbind from being wiped out.
     */
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(ChannelKnxService service) {
        if (this.channelKnxService == service) {
            this.channelKnxService = null;
        }
    }

    protected void bindMamcSwitchService(MamcSwitchService mamcSwitchService) {
        this.mamcSwitchService = mamcSwitchService;
    }

    protected void unbindMamcSwitchService(MamcSwitchService service) {
        if (this.mamcSwitchService == service) {
            this.mamcSwitchService = null;
        }
    }

    protected void bindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
        this.automaticLinkService = automaticLinkService;
    }

    protected void unbindAutomaticLinkService(AutomaticLinkService service) {
        if (this.automaticLinkService == service) {
            this.automaticLinkService = null;
        }
    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin admin) {
        if (this.eventAdminService == admin) {
            this.eventAdminService = null;
        }
    }

    protected void bindProductKnxService(ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    protected void unbindProductKnxService(ProductKnxService service) {
        if (this.productKnxService == service) {
            this.productKnxService = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * Once a reference is cleared, calls through that field throw NullPointerException until a new
     * service is bound.
     */
    protected void unbindCatalogService(CatalogService service) {
        if (this.catalogService == service) {
            this.catalogService = null;
        }
    }

}
