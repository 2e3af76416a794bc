/*
 * Holds the persisted properties of one product and converts them to and from a flat map of string
 * keys to plain values. In that map, enums are stored as their names; the serial number,
 * individual address, create date and version are stored as text; the DD2 is stored as its byte
 * array. The id, every boolean and the occupation maximum are written even when false or zero,
 * while other null properties are omitted. The copy constructor copies each property from any
 * MappableProduct. Equality and hash code depend on the id alone, and getNodeName turns that id
 * into the name of the stored node.
 */
package com.welvera.easy.product;

import static com.welvera.osgi.fw.persistence.entity.MappedValues.putIfNotNull;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toBoolean;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toInteger;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toLong;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toText;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Product state as stored in persistence. The product is stored under the configurable "Products",
 * in the node named after its id; toMap writes every property under the keys below and fromMap
 * reads them back.
 */
public class MappableProductImpl implements MappableProduct, Serializable {

	/**
	 * Changing this value makes instances serialized earlier unreadable by Java deserialization.
	 */
	private static final long serialVersionUID = 2906528131716315466L;

	/** The configurable the products are stored under. */
	public static final String PRODUCT_CONFIGURABLE = "Products";

	/*
	 * Keys of the persisted map. The location, name, usage, landmark, repeater, version and state
	 * keys are also the ones that ProductDAOImpl.updateProperty and
	 * ProductManager.updateProductLight use.
	 */
	public static final String PRODUCT_ID = "product.id";
	/**
	 * These two keys and the relearning-state key have no "product." prefix. If any key is
	 * renamed, values already stored under the old key are no longer read by fromMap.
	 */
	public static final String PRODUCT_PROFILE = "ProductProfile";
	public static final String PRODUCT_STATE = "ProductState";
	public static final String PRODUCT_MEDIA = "product.media";
	public static final String PRODUCT_SERIAL_NUMBER = "product.serialNumber";
	public static final String PRODUCT_INDIVIDUAL_ADDRESS = "product.individualAddress";
	/**
	 * The DD2 is stored as raw bytes, not as text; fromMap accepts only a byte[] under this key.
	 */
	public static final String PRODUCT_DD2 = "product.dd2";
	/**
	 * Holds the Joda ISO text of the date, which fromMap reads back with DateTime.parse.
	 */
	public static final String PRODUCT_CREATE_DATE = "product.createDate";
	public static final String PRODUCT_NAME = "product.name";
	public static final String PRODUCT_USAGE = "product.usage";
	public static final String PRODUCT_LANDMARK = "product.landmark";
	public static final String PRODUCT_LOCATION = "product.location";
	public static final String PRODUCT_INDEX = "product.index";
	public static final String PRODUCT_NEEDS_AM_SYNC = "product.needsAMSync";
	public static final String PRODUCT_CATALOG_REFERENCE = "product.catalogRef";
	public static final String PRODUCT_VERSION = "product.version";
	public static final String PRODUCT_IS_NEW = "product.isNew";
	public static final String PRODUCT_CONFIGURATION_OBJECT_INDEX = "product.configurationObjectIndex";
	public static final String PRODUCT_EMODE_OBJECT_INDEX = "product.eModeObjectIndex";
	public static final String PRODUCT_REPEATABLE = "product.repeatable";
	public static final String PRODUCT_REPEATER = "product.repeater";
	public static final String PRODUCT_CAN_BE_REPLACED = "product.canBeReplaced";
	public static final String PRODUCT_CAN_DUPLICATE = "product.canDuplicate";
	public static final String PRODUCT_RF_MIXTE = "product.isRfMixte";
	public static final String PRODUCT_RF_UNIDIR = "product.isRfUnidir";
	public static final String PRODUCT_RELEARNING_STATE = "relearningState";
	/**
	 * Stored as a plain int. A map without this key reads back as 0.
	 */
	public static final String PRODUCT_OCCUPATION_LINK_MAX = "product.occupationMax";
	public static final String PRODUCT_NEED_RESTART_AFTER_DWLD = "product.needRestartAfterDwld";

	/**
	 * New products get the high 64 bits of a random UUID, as the other entities do; the factory
	 * sets the persisted id before fromMap.
	 */
	private long id = UUID.randomUUID().getMostSignificantBits();
	private MediaType media;
	private ProductProfile profile;
	private SerialNumber serialNumber;
	private IndividualAddress individualAddress;
	private DD2 dd2;
	private DateTime createDate;
	private String name;
	private String usage;
	private String landmark;
	private String location;
	private ProductState state;
	/**
	 * Nullable. toMap omits it when null, and ProductImpl.getShortReadonlyName then shows the bare
	 * commercial reference without the " - n" suffix.
	 */
	private Integer index;
	private boolean needsAMSync;
	private String productCatalogReference;
	private Integer version;
	private boolean isNew;
	private Integer configurationObjectIndex;
	private Integer eModeObjectIndex;
	private boolean repeatable;
	private boolean repeater;
	private boolean canBeReplaced;
	private boolean canDuplicate;
	private boolean rfMixte;
	private boolean rfUnidir;
	private RelearningState relearningState;
	/**
	 * A primitive, so an unset value is 0 rather than null, and toMap always writes it.
	 */
	private int occupationLinkMax;
	private boolean needRestartAfterDwld;

	public MappableProductImpl() {
		// fromMap replaces this date only when the map holds a create date, so a map without one
		// keeps the time of construction.
		this.createDate = DateTime.now();
	}

	/**
	 * Copies every persisted property of the given product, its id included.
	 */
	public MappableProductImpl(MappableProduct product) {
		// The id is copied as well, so the copy is equal to the source under equals and hashCode.
		this.id = product.getId();
		this.media = product.getMedia();
		this.profile = product.getProfile();
		this.serialNumber = product.getSerialNumber();
		this.individualAddress = product.getIndividualAddress();
		this.dd2 = product.getDD2();
		this.createDate = product.getCreateDate();
		this.name = product.getName();
		this.usage = product.getUsage();
		this.landmark = product.getLandmark();
		this.location = product.getLocation();
		this.state = product.getState();
		this.index = product.getIndex();
		this.needsAMSync = product.isNeedsAMSync();
		this.productCatalogReference = product.getProductCatalogReference();
		this.version = product.getVersion();
		this.isNew = product.isNew();
		this.configurationObjectIndex = product.getConfigurationObjectIndex();
		this.eModeObjectIndex = product.geteModeObjectIndex();
		this.repeatable = product.isRepeatable();
		this.repeater = product.isRepeater();
		this.canBeReplaced = product.isCanBeReplaced();
		this.canDuplicate = product.isCanDuplicate();
		this.rfMixte = product.isRfMixte();
		this.rfUnidir = product.isRfUnidir();
		this.relearningState = product.getRelearningState();
		this.occupationLinkMax = product.getOccupationLinkMax();
		this.needRestartAfterDwld = product.isNeedRestartAfterDwld();
	}

	@Override
	public Map<String, Object> toMap() {
		// Null properties are left out of the map, so fromMap leaves them at their defaults.
		final Map<String, Object> map = new HashMap<String, Object>();
		// Written even though the node name already carries the id, so a map handed around on its
		// own still identifies the product.
		map.put(PRODUCT_ID, id);
		// Enums are written by name(). Renaming a constant makes valueOf fail in fromMap for maps
		// stored earlier, and fromMap turns that failure into a PersistenceException.
		putIfNotNull(map, PRODUCT_PROFILE, profile == null ? null : profile.name());
		putIfNotNull(map, PRODUCT_STATE, state == null ? null : state.name());
		putIfNotNull(map, PRODUCT_MEDIA, media == null ? null : media.name());
		putIfNotNull(map, PRODUCT_SERIAL_NUMBER, serialNumber == null ? null : serialNumber.toString());
		putIfNotNull(map, PRODUCT_INDIVIDUAL_ADDRESS, individualAddress == null ? null : individualAddress.toString());
		// getBytes supplies the byte[] that fromMap checks for with instanceof.
		putIfNotNull(map, PRODUCT_DD2, dd2 == null ? null : dd2.getBytes());
		putIfNotNull(map, PRODUCT_CREATE_DATE, createDate == null ? null : createDate.toString());
		putIfNotNull(map, PRODUCT_NAME, name);
		putIfNotNull(map, PRODUCT_USAGE, usage);
		putIfNotNull(map, PRODUCT_LANDMARK, landmark);
		putIfNotNull(map, PRODUCT_LOCATION, location);
		putIfNotNull(map, PRODUCT_INDEX, index);
		// Boolean flags go in with put rather than putIfNotNull, so these keys are present even
		// when false.
		map.put(PRODUCT_NEEDS_AM_SYNC, needsAMSync);
		putIfNotNull(map, PRODUCT_CATALOG_REFERENCE, productCatalogReference);
		// The version is written as text, as ProductDAOImpl.updateVersion does.
		putIfNotNull(map, PRODUCT_VERSION, version == null ? null : version.toString());
		map.put(PRODUCT_IS_NEW, isNew);
		putIfNotNull(map, PRODUCT_CONFIGURATION_OBJECT_INDEX, configurationObjectIndex);
		putIfNotNull(map, PRODUCT_EMODE_OBJECT_INDEX, eModeObjectIndex);
		map.put(PRODUCT_REPEATABLE, repeatable);
		map.put(PRODUCT_REPEATER, repeater);
		map.put(PRODUCT_CAN_BE_REPLACED, canBeReplaced);
		map.put(PRODUCT_CAN_DUPLICATE, canDuplicate);
		map.put(PRODUCT_RF_MIXTE, rfMixte);
		map.put(PRODUCT_RF_UNIDIR, rfUnidir);
		putIfNotNull(map, PRODUCT_RELEARNING_STATE, relearningState == null ? null : relearningState.name());
		// Always written; 0 is stored as 0 rather than being left out.
		map.put(PRODUCT_OCCUPATION_LINK_MAX, occupationLinkMax);
		map.put(PRODUCT_NEED_RESTART_AFTER_DWLD, needRestartAfterDwld);
		return map;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// Rejected before the try, so the message carries no id.
		if (properties == null) {
			throw new PersistenceException("The map of the product is null.");
		}
		// Fields are assigned one by one. A failure partway through, for example an unknown media
		// name, leaves the fields read before it already changed, while the later ones keep their
		// old values.
		try {
			// The id comes from the node name; a map that carries it (a product sent in a request)
			// gives it back.
			Long mapId = toLong(properties.get(PRODUCT_ID));
			// Without an id in the map, the id set earlier stays: the one set by the factory, or
			// the random one from construction. The error message below also uses that id.
			if (mapId != null) {
				this.id = mapId;
			}
			// Unlike the state and media below, the profile is overwritten only when the map holds
			// one. A SecProduct therefore keeps the SEC profile set by its constructor when the
			// map has no profile.
			String text = toText(properties.get(PRODUCT_PROFILE));
			if (text != null) {
				this.profile = ProductProfile.valueOf(text);
			}
			text = toText(properties.get(PRODUCT_STATE));
			// Absent keys reset the state, media, serial number and address to null rather than
			// keeping their old values.
			this.state = text == null ? null : ProductState.valueOf(text);
			text = toText(properties.get(PRODUCT_MEDIA));
			this.media = text == null ? null : MediaType.valueOf(text);
			text = toText(properties.get(PRODUCT_SERIAL_NUMBER));
			this.serialNumber = text == null ? null : new SerialNumber(text);
			text = toText(properties.get(PRODUCT_INDIVIDUAL_ADDRESS));
			this.individualAddress = text == null ? null : new IndividualAddress(text);
			Object dd2Value = properties.get(PRODUCT_DD2);
			// A value of any other type, text included, leaves the DD2 null instead of raising an
			// error.
			this.dd2 = dd2Value instanceof byte[] ? new DD2((byte[]) dd2Value) : null;
			text = toText(properties.get(PRODUCT_CREATE_DATE));
			// When the key is missing, the date from construction or from the copied product is
			// kept.
			if (text != null) {
				this.createDate = DateTime.parse(text);
			}
			// Labels missing from the map become null, clearing any earlier value.
			this.name = toText(properties.get(PRODUCT_NAME));
			this.usage = toText(properties.get(PRODUCT_USAGE));
			this.landmark = toText(properties.get(PRODUCT_LANDMARK));
			this.location = toText(properties.get(PRODUCT_LOCATION));
			this.index = toInteger(properties.get(PRODUCT_INDEX));
			this.needsAMSync = toBoolean(properties.get(PRODUCT_NEEDS_AM_SYNC));
			this.productCatalogReference = toText(properties.get(PRODUCT_CATALOG_REFERENCE));
			// Reads back the text that toMap writes; for example, "3" gives 3.
			this.version = toInteger(properties.get(PRODUCT_VERSION));
			this.isNew = toBoolean(properties.get(PRODUCT_IS_NEW));
			this.configurationObjectIndex = toInteger(properties.get(PRODUCT_CONFIGURATION_OBJECT_INDEX));
			this.eModeObjectIndex = toInteger(properties.get(PRODUCT_EMODE_OBJECT_INDEX));
			this.repeatable = toBoolean(properties.get(PRODUCT_REPEATABLE));
			this.repeater = toBoolean(properties.get(PRODUCT_REPEATER));
			this.canBeReplaced = toBoolean(properties.get(PRODUCT_CAN_BE_REPLACED));
			this.canDuplicate = toBoolean(properties.get(PRODUCT_CAN_DUPLICATE));
			this.rfMixte = toBoolean(properties.get(PRODUCT_RF_MIXTE));
			this.rfUnidir = toBoolean(properties.get(PRODUCT_RF_UNIDIR));
			text = toText(properties.get(PRODUCT_RELEARNING_STATE));
			this.relearningState = text == null ? null : RelearningState.valueOf(text);
			Integer occupation = toInteger(properties.get(PRODUCT_OCCUPATION_LINK_MAX));
			// A missing value becomes 0, matching the default of the primitive field. For example,
			// a map without this key gives occupationLinkMax 0.
			this.occupationLinkMax = occupation == null ? 0 : occupation;
			this.needRestartAfterDwld = toBoolean(properties.get(PRODUCT_NEED_RESTART_AFTER_DWLD));
		} catch (RuntimeException e) {
			// Unknown enum names, malformed numbers, serial numbers or dates.
			throw new PersistenceException("The map of the product " + id + " is not valid.", e);
		}
	}

	/**
	 * The same configurable for every product; getNodeName picks the product's node within it.
	 */
	public String getConfigurable() {
		return PRODUCT_CONFIGURABLE;
	}

	public String getNodeName() {
		// The id is decimal text. The high 64 bits of a random UUID can be negative, so an id of
		// -42 gives the node "-42".
		return String.valueOf(id);
	}

	@Override
	public MediaType getMedia() {
		return media;
	}

	@Override
	public void setMedia(MediaType media) {
		this.media = media;
	}

	@Override
	public ProductProfile getProfile() {
		return profile;
	}

	@Override
	public void setProfile(ProductProfile profile) {
		this.profile = profile;
	}

	@Override
	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public IndividualAddress getIndividualAddress() {
		return individualAddress;
	}

	@Override
	public void setIndividualAddress(IndividualAddress individualAddress) {
		this.individualAddress = individualAddress;
	}

	@Override
	public DD2 getDD2() {
		return dd2;
	}

	@Override
	public void setDD2(DD2 dd2) {
		this.dd2 = dd2;
	}

	@Override
	public void setCreateDate(DateTime createDate) {
		this.createDate = createDate;
	}

	@Override
	public DateTime getCreateDate() {
		return createDate;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUsage() {
		return usage;
	}

	@Override
	public void setUsage(String usage) {
		this.usage = usage;
	}

	@Override
	public String getLandmark() {
		return landmark;
	}

	@Override
	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public ProductState getState() {
		return state;
	}

	@Override
	public void setState(ProductState state) {
		this.state = state;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	@Override
	public void setIndex(Integer index) {
		this.index = index;
	}

	@Override
	public boolean isNeedsAMSync() {
		return needsAMSync;
	}

	@Override
	public void setNeedsAMSync(boolean needsAMSync) {
		this.needsAMSync = needsAMSync;
	}

	@Override
	public String getProductCatalogReference() {
		return productCatalogReference;
	}

	@Override
	public void setProductCatalogReference(String productCatalogReference) {
		this.productCatalogReference = productCatalogReference;
	}

	@Override
	public Integer getVersion() {
		return version;
	}

	@Override
	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public Integer getConfigurationObjectIndex() {
		return configurationObjectIndex;
	}

	@Override
	public void setConfigurationObjectIndex(Integer configurationObjectIndex) {
		this.configurationObjectIndex = configurationObjectIndex;
	}

	@Override
	public Integer geteModeObjectIndex() {
		return eModeObjectIndex;
	}

	@Override
	public void seteModeObjectIndex(Integer eModeObjectIndex) {
		this.eModeObjectIndex = eModeObjectIndex;
	}

	@Override
	public boolean isRepeatable() {
		return repeatable;
	}

	@Override
	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	@Override
	public boolean isRepeater() {
		return repeater;
	}

	@Override
	public void setRepeater(boolean repeater) {
		this.repeater = repeater;
	}

	@Override
	public boolean isCanBeReplaced() {
		return canBeReplaced;
	}

	@Override
	public void setCanBeReplaced(boolean canBeReplaced) {
		this.canBeReplaced = canBeReplaced;
	}

	@Override
	public boolean isCanDuplicate() {
		return canDuplicate;
	}

	@Override
	public void setCanDuplicate(boolean canDuplicate) {
		this.canDuplicate = canDuplicate;
	}

	@Override
	public boolean isRfMixte() {
		return rfMixte;
	}

	@Override
	public void setRfMixte(boolean rfMixte) {
		this.rfMixte = rfMixte;
	}

	@Override
	public boolean isRfUnidir() {
		return rfUnidir;
	}

	@Override
	public void setRfUnidir(boolean rfUnidir) {
		this.rfUnidir = rfUnidir;
	}

	@Override
	public void setRelearningState(RelearningState relearningState) {
		this.relearningState = relearningState;
	}

	@Override
	public RelearningState getRelearningState() {
		return relearningState;
	}

	@Override
	public int getOccupationLinkMax() {
		return occupationLinkMax;
	}

	@Override
	public void setOccupationLinkMax(int occupationLinkMax) {
		this.occupationLinkMax = occupationLinkMax;
	}

	@Override
	public boolean isNeedRestartAfterDwld() {
		return needRestartAfterDwld;
	}

	@Override
	public void setNeedRestartAfterDwld(boolean needRestartAfterDwld) {
		this.needRestartAfterDwld = needRestartAfterDwld;
	}

	/**
	 * Identity rests on the id alone, as for the other entities.
	 */
	@Override
	public int hashCode() {
		// Uses the id alone, matching equals, so a product keeps its hash when its other
		// properties change.
		return Long.valueOf(id).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any MappableProduct with the same id is equal, including a SecProduct or a copy made by
		// the copy constructor, whatever its other properties are.
		if (!(obj instanceof MappableProduct)) {
			return false;
		}
		return id == ((MappableProduct) obj).getId();
	}

	@Override
	public String toString() {
		// Shows only the id, serial number and individual address; the other properties are left
		// out.
		return getClass().getSimpleName() + " [id=" + id + ", serialNumber=" + serialNumber + ", individualAddress="
				+ individualAddress + "]";
	}
}
