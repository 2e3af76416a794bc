/*
 * Builds a ParameterChannelDTO from a channel Parameter. When the CatalogService knows the
 * parameter type and that type lists enum values, the numeric value is replaced by its label and
 * every label is offered as a possible value. Otherwise the value is the plain decimal string and
 * no possible values are set. The list method applies the same mapping to each element in order.
 */
package com.welvera.easy.rest.easy.mapper;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ParameterEnumValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps channel parameters to ParameterChannelDTO, giving the value as its catalog label (the
 * reverse of CatalogService.getParameterValue) and the labels the parameter may take.
 */
public class ChannelParameterMapper {

	private final CatalogService catalogService;

	public ChannelParameterMapper(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	public ParameterChannelDTO channelParameterToChannelsParameterDTO(Parameter parameter) {
		if (parameter == null) {
			return null;
		}
		ParameterChannelDTO parameterDTO = new ParameterChannelDTO();
		parameterDTO.setId(parameter.getId() == null ? null : String.valueOf(parameter.getId()));
		parameterDTO.setName(parameter.getName());
		parameterDTO.setDisplayOrder(parameter.getDisplayOrder());

		// A null catalog service, or a name with no catalog entry, leads to the plain-value path
		// below instead of failing.
		ParameterCatalog parameterCatalog = catalogService == null ? null : catalogService.getParameter(parameter.getNameRef());
		List<ParameterEnumValues> enumValues = parameterCatalog == null ? null : parameterCatalog.getEnumValue();
		// toPlainString avoids exponent notation, so a value of 1E+2 is written as "100".
		String value = parameter.getValue() == null ? null : parameter.getValue().toPlainString();
		if (enumValues != null && !enumValues.isEmpty()) {
			List<String> labels = new ArrayList<String>();
			for (ParameterEnumValues enumValue : enumValues) {
				labels.add(enumValue.getLabel());
				// compareTo ignores scale where equals would not, so a stored 2.00 matches an enum
				// value of 2. There is no break, so if several enum values match, the label of the
				// last one is kept.
				if (parameter.getValue() != null
						&& parameter.getValue().compareTo(BigDecimal.valueOf(enumValue.getValue())) == 0) {
					value = enumValue.getLabel();
				}
			}
			// Possible values are set only when the type lists enum values; otherwise they are
			// left unset.
			parameterDTO.setPossibleValues(labels);
		}
		parameterDTO.setValue(value);
		return parameterDTO;
	}

	public List<ParameterChannelDTO> channelParameterListToChannelsParameterDTOList(Collection<Parameter> parameters) {
		// A null collection gives an empty list, never null.
		List<ParameterChannelDTO> parameterDTOs = new ArrayList<ParameterChannelDTO>();
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				parameterDTOs.add(channelParameterToChannelsParameterDTO(parameter));
			}
		}
		return parameterDTOs;
	}
}
