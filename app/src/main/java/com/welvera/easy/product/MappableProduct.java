/*
 * Contract for a persistable product: it extends MappableEntity and declares only paired getters
 * and setters. The pairs cover identity (serial number, numeric id, individual address, DD2),
 * descriptive text (name, usage, landmark, location), and lifecycle values (state, create date,
 * version, relearning state, the new flag). The remaining pairs are boolean capability flags and
 * several indexes. No method has a body or default, so every implementation must supply each
 * accessor.
 */
package com.welvera.easy.product;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;

import org.joda.time.DateTime;

public interface MappableProduct extends MappableEntity {

    public abstract MediaType getMedia();

    public abstract void setMedia(MediaType media);

    public abstract ProductProfile getProfile();

    public abstract void setProfile(ProductProfile profile);

    public abstract SerialNumber getSerialNumber();

    public abstract void setSerialNumber(SerialNumber serialNumber);

    /**
     * The id is a primitive long, so unlike the Integer-typed members it can never be null.
     */
    public abstract long getId();

    public abstract void setId(long id);

    public abstract IndividualAddress getIndividualAddress();

    public abstract void setIndividualAddress(IndividualAddress individualAddress);

    public abstract DD2 getDD2();

    public abstract void setDD2(DD2 dd2);

    /**
     * The create date is a Joda DateTime, the same type DiscoveredProduct uses for its discovery
     * date.
     */
    public abstract void setCreateDate(DateTime createDate);

    public abstract DateTime getCreateDate();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getUsage();

    public abstract void setUsage(String usage);

    public abstract String getLandmark();

    public abstract void setLandmark(String landmark);

    public abstract String getLocation();

    public abstract void setLocation(String location);

    public abstract ProductState getState();

    public abstract void setState(ProductState state);

    /**
     * The index, the version and the object indexes are Integer, so callers must allow for null
     * before unboxing them.
     */
    public abstract Integer getIndex();

    public abstract void setIndex(Integer index);

    public abstract boolean isNeedsAMSync();

    public abstract void setNeedsAMSync(boolean needsAMSync);

    public abstract String getProductCatalogReference();

    public abstract void setProductCatalogReference(String productCatalogReference);

    public abstract Integer getVersion();

    public abstract void setVersion(Integer version);

    public abstract void setNew(boolean isNew);

    public abstract boolean isNew();

    /**
     * @return the configuration object index
     */
    public abstract Integer getConfigurationObjectIndex();

    /**
     * @param configurationObjectIndex
     *            the configuration object index to set
     */
    public abstract void setConfigurationObjectIndex(Integer configurationObjectIndex);

    /**
     * @return the objectIndex for the e-mode object
     */
    public abstract Integer geteModeObjectIndex();

    /**
     * This pairs with geteModeObjectIndex; the lower-case e right after get or set is the exact
     * name an implementation must declare.
     */
    public abstract void seteModeObjectIndex(Integer eModeObjectIndex);

    /**
     * The capability flags are primitive booleans, so each always reads as true or false, never
     * null.
     */
    public abstract boolean isRepeatable();

    public abstract void setRepeatable(boolean repeatable);

    public abstract boolean isRepeater();

    public abstract void setRepeater(boolean repeater);

    public abstract boolean isCanBeReplaced();

    public abstract void setCanBeReplaced(boolean canBeReplaced);

    public abstract boolean isCanDuplicate();

    public abstract void setCanDuplicate(boolean canDuplicate);

    public abstract boolean isRfMixte();

    /**
     * The parameter name rf2ways does not have to match isRfMixte; only the method names bind
     * implementations.
     */
    public abstract void setRfMixte(boolean rf2ways);

    public abstract boolean isRfUnidir();

    public abstract void setRfUnidir(boolean rfUnidir);

    /**
     * The relearning state is an object type, so unlike the boolean flags it can be null.
     */
    public abstract void setRelearningState(RelearningState relearningState);

    public abstract RelearningState getRelearningState();

    /**
     * @return the occupationLinkMax
     */
    public abstract int getOccupationLinkMax();

    /**
     * @param occupationLinkMax
     *            the occupationLinkMax to set
     */
    public abstract void setOccupationLinkMax(int occupationLinkMax);

    /**
     * @return the needRestartAfterDwld
     */
    public abstract boolean isNeedRestartAfterDwld();

    /**
     * @param needRestartAfterDwld the needRestartAfterDwld to set
     */
    public abstract void setNeedRestartAfterDwld(boolean needRestartAfterDwld);

}
