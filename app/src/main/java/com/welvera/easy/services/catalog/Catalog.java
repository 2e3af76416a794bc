package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the product catalog read from {@code catalog_Extract.xml}: the products, the channel
 * types they use, the parameter types and the user functions. It is the value of the
 * {@code catalog} element declared in {@link ObjectFactory}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "catalog", propOrder = { "products", "channels", "parameters", "userfunctions" })
public class Catalog {

	@XmlElement(name = "products")
	protected Catalog.Products products;
	@XmlElement(name = "channels")
	protected Catalog.Channels channels;
	@XmlElement(name = "parameters")
	protected Catalog.Parameters parameters;
	@XmlElement(name = "userfunctions")
	protected Catalog.Userfunctions userfunctions;

	/**
	 * The products of the catalog.
	 *
	 * @return the products of the catalog
	 */
	public Catalog.Products getProducts() {
		return products;
	}

	/**
	 * The channel types of the catalog.
	 *
	 * @return the channel types of the catalog
	 */
	public Catalog.Channels getChannels() {
		return channels;
	}

	/**
	 * The parameter types of the catalog.
	 *
	 * @return the parameter types of the catalog
	 */
	public Catalog.Parameters getParameters() {
		return parameters;
	}

	/**
	 * The user functions of the catalog.
	 *
	 * @return the user functions of the catalog
	 */
	public Catalog.Userfunctions getUserfunctions() {
		return userfunctions;
	}

	/**
	 * The {@code products} list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "product" })
	public static class Products {

		@XmlElement(name = "product")
		protected List<ProductCatalog> product;

		/**
		 * The products.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the product list
		 */
		public List<ProductCatalog> getProduct() {
			if (product == null) {
				product = new ArrayList<ProductCatalog>();
			}
			return this.product;
		}
	}

	/**
	 * The {@code channels} list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "channel" })
	public static class Channels {

		@XmlElement(name = "channel")
		protected List<ChannelCatalog> channel;

		/**
		 * The channel types.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the channel list
		 */
		public List<ChannelCatalog> getChannel() {
			if (channel == null) {
				channel = new ArrayList<ChannelCatalog>();
			}
			return this.channel;
		}
	}

	/**
	 * The {@code parameters} list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "parameter" })
	public static class Parameters {

		@XmlElement(name = "parameter")
		protected List<ParameterCatalog> parameter;

		/**
		 * The parameter types.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the parameter list
		 */
		public List<ParameterCatalog> getParameter() {
			if (parameter == null) {
				parameter = new ArrayList<ParameterCatalog>();
			}
			return this.parameter;
		}
	}

	/**
	 * The {@code userfunctions} list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "userfunction" })
	public static class Userfunctions {

		@XmlElement(name = "userfunction")
		protected List<UserFunction> userfunction;

		/**
		 * The user functions.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the userfunction list
		 */
		public List<UserFunction> getUserfunction() {
			if (userfunction == null) {
				userfunction = new ArrayList<UserFunction>();
			}
			return this.userfunction;
		}
	}
}
