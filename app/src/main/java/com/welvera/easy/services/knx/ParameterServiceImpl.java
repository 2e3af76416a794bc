/*
 * Reads and writes device parameters that are bit fields inside KNX interface-object properties,
 * through the KnxCommunicator. Each parameter is located by object index, property id, start index
 * in containers of getContainerSize bytes, bit offset counted from the most significant bit, and
 * bit size. getCount turns a sorted run of parameters into the number of containers it spans.
 * getDataFromParameters packs their values into one big-endian block, first converting each value
 * with a catalog-selected ParameterValuesConvertor when one matches. writeParameters sorts by
 * start index, splits the list into contiguous batches within DATA_BYTE_LIMIT and sends one
 * property write per batch. The read paths pull each value back out with shifts and masks.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.parameters.ParameterStartIndexComparator;
import com.welvera.easy.channel.parameters.ParameterValuesConvertor;
import com.welvera.easy.channel.parameters.ParameterValuesConvertorFactory;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.channel.ParameterConversionException;
import com.welvera.easy.services.channel.ParameterService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ParameterService.class)
@Properties(@Property(name = "propertyMedia", value = "TP"))
public class ParameterServiceImpl implements ParameterService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maximum payload bytes per property write. splitParameterList closes a batch before the next
     * parameter would exceed it.
     */
    private static final int DATA_BYTE_LIMIT = 10;
    /**
     * Base of the 256^n added in getDataFromParameters; 256^n is one past the largest unsigned
     * n-byte number.
     */
    private static final int MAX_INT_1_BYTE = 256;

    @Reference
    KnxCommunicator communicator;

    @Reference
    CatalogService catalogService;

    /**
     * Set only in activate, so getMediaProperty cannot work before activation.
     */
    protected ComponentContext componentContext;

    @Activate
    protected void activate(ComponentContext ctxt) {
        this.componentContext = ctxt;
    }

    @Override
    public Parameter readParameter(IndividualAddress address, Parameter parameter) throws ChannelException {
        if (parameter == null) {
            throw new ChannelException("Parameter is null", ChannelExceptionCode.PARAMETER_ERROR);
        }

        // Reads exactly the containers this one parameter spans, starting at its own start index.
        // A parameter without a start index fails when it is unboxed below.
        int objectIndex = parameter.getObjectIndex();
        List<Parameter> batch = new ArrayList<Parameter>();
        batch.add(parameter);
        int count = getCount(batch);
        int startIndex = parameter.getStartIndex();
        int propertyId = parameter.getPropertyID();

        byte[] result = null;
        try {
            result = communicator.propertyRead(address, objectIndex, propertyId, count, startIndex);
        } catch (KnxCommunicatorException e) {
            throw new ChannelException("Error while reading Parameter value", e, ChannelExceptionCode.PARAMETER_ERROR);
        }
        // The header must be trimmed
        result = Arrays.copyOfRange(result, 4, result.length);
        parameter.setValue(getParameterValueFromData(result, parameter));
        return parameter;
    }

    @Override
    public List<Parameter> readParameters(byte[] data, List<Parameter> parameters) throws ChannelException {
        // Null or empty data returns the list unsorted and with every value unchanged.
        if (data != null && data.length > 0) {
            // Sorting reorders the caller's list. The first parameter that has a start index
            // becomes the base for private parameters, and parameters without a start index keep
            // their current value.
            Collections.sort(parameters, new ParameterStartIndexComparator());
            Parameter firstParameter = null;
            for (Parameter parameter : parameters) {
                if (parameter.getStartIndex() != null) {
                    if (firstParameter == null) {
                        firstParameter = parameter;
                    }
                    BigDecimal result = getParameterValueFromAllTheParamValues(data, firstParameter.getStartIndex(), parameter);
                    parameter.setValue(result);
                }
            }
        }
        return parameters;
    }



    @Override
    public void writeParameter(IndividualAddress address, Parameter parameter) throws ChannelException {
        if (parameter == null) {
            throw new ChannelException("Parameter is null", ChannelExceptionCode.PARAMETER_ERROR);
        }

        int objectIndex = parameter.getObjectIndex();
        List<Parameter> batch = new ArrayList<Parameter>();
        batch.add(parameter);
        // Count is in containers spanned by this one parameter.
        int count = getCount(batch);
        int startIndex = parameter.getStartIndex();
        int propertyId = parameter.getPropertyID();
        // The block starts as zeros, so bits in the spanned containers that this parameter does
        // not cover are written as 0.
        byte[] data = getDataFromParameters(batch, new byte[0], count);

        try {
            communicator.propertyWrite(address, objectIndex, propertyId, count, startIndex, data);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }
    }

    @Override
    public void writeParameter(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex, byte[] data) throws ChannelException {
        try {
            communicator.propertyWrite(individualAddress, objectIndex, propertyId, count, startIndex, data);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }
    }

    private ChannelException createWritingParameterChannelException(KnxCommunicatorException e) {
        return new ChannelException("Error while writing Parameter value", e, ChannelExceptionCode.PARAMETER_ERROR);
    }

    @Override
    public void writeParameters(IndividualAddress address, List<Parameter> parameters) throws ChannelException {
        if (CollectionUtils.isNullOrEmpty(parameters)) {
            throw new ChannelException("Parameters is null", ChannelExceptionCode.PARAMETER_ERROR);
        }

        // Sorting is required: splitParameterList, getCount and getDataFromParameters treat the
        // first and last entries as the bounds of the range.
        Collections.sort(parameters, new ParameterStartIndexComparator());

        List<List<Parameter>> parameterBatches = splitParameterList(parameters);

        // Batches go out one write each, in start-index order. A failure stops the loop, and
        // earlier batches stay written.
        for (List<Parameter> batch : parameterBatches) {

            // Checked per batch, so property id and object index only have to agree within one
            // batch; a null start index is rejected here.
            checkParametersConsistency(batch);

            Parameter firstParameter = batch.get(0);
            int objectIndex = firstParameter.getObjectIndex();
            int startIndex = firstParameter.getStartIndex();
            int propertyId = firstParameter.getPropertyID();
            // Count est le nombre total d'octets pour contenir tous les parametres contigus
            int count = getCount(batch);
            byte[] data = getDataFromParameters(batch, new byte[0], count);
            // And finally, do the write property request with the total value / for only one
            // property
            try {
                communicator.propertyWrite(address, objectIndex, propertyId, count, startIndex, data);
            } catch (KnxCommunicatorException e) {
                throw createWritingParameterChannelException(e);
            }
        }
    }

    /**
     * Counts the containers from the first parameter's start index to the last container the last
     * parameter touches, and returns 0 for an empty batch or a missing first or last start index.
     * With 1-byte containers, first start 3 and last start 4 with offset 4 and size 6 give
     * (32+4+6-1)/8 = 5, so 5 - 3 + 1 = 3.
     */
    private int getCount(List<Parameter> batch) {
        int count = 0;
        if (!CollectionUtils.isNullOrEmpty(batch) && batch.get(0).getStartIndex() != null && batch.get(batch.size() - 1).getStartIndex() != null) {
            Parameter firstParameter = batch.get(0);
            Parameter lastParameter = batch.get(batch.size() - 1);
            // The last container index is the position of the last parameter's final bit divided
            // by the container width in bits.
            count = ((lastParameter.getStartIndex() * lastParameter.getContainerSize() * 8 + lastParameter.getBitOffset() + lastParameter.getSize() - 1) / (8 * lastParameter.getContainerSize()))
                    - firstParameter.getStartIndex() + 1;
        }
        return count;
    }

    /**
     * Expects a non-empty list sorted by start index, and takes the first parameter's container
     * size for all of them. A new batch starts on a gap, or when the next parameter would take the
     * batch past DATA_BYTE_LIMIT. With 1-byte containers, a batch spans at most 10.
     */
    private List<List<Parameter>> splitParameterList(List<Parameter> parameters) {
        Parameter parameter = null;
        List<List<Parameter>> batchList = new ArrayList<List<Parameter>>();
        // we consider all params have same container size
        int containerSize = parameters.get(0).getContainerSize();
        List<Parameter> currentList = new ArrayList<Parameter>();
        ListIterator<Parameter> it = parameters.listIterator();
        while (it.hasNext()) {
            Parameter previousParameter = null;
            // previousIndex is -1 only before the first next(), so from the second element on,
            // parameter still holds the element read in the previous pass.
            if (it.previousIndex() >= 0) {
                previousParameter = parameter;
            }
            parameter = it.next();
            // check if we have to create a new list :
            // when start index are not contiguous or device limit is reached
            List<Parameter> candidateList = new ArrayList<Parameter>(currentList);
            candidateList.add(parameter);
            if (haveNonContiguousStartIndexes(parameter, previousParameter) || (!currentList.isEmpty() && containerSize * getCount(candidateList) > DATA_BYTE_LIMIT)) {
                batchList.add(currentList);
                currentList = new ArrayList<Parameter>();
            }
            currentList.add(parameter);
        }
        // Also adds the last batch.
        batchList.add(currentList);
        return batchList;
    }

    /**
     * Returns true only for a gap: both parameters have start indexes and the new one begins more
     * than one container after the previous one's last container. With 1-byte containers, a
     * previous parameter at start 3 with offset 0 and size 16 ends in container (24+16-1)/8 = 4.
     * Start 5 is contiguous, start 6 is a gap. Overlapping or shared containers count as
     * contiguous, and a missing start index never counts as a gap.
     */
    private boolean haveNonContiguousStartIndexes(Parameter parameter, Parameter previousParameter) {
        boolean isContiguous = previousParameter != null && parameter != null && (parameter.getStartIndex() != null && previousParameter.getStartIndex() != null);
        if (isContiguous) {
            int index1 = ((previousParameter.getStartIndex() * previousParameter.getContainerSize() * 8 + previousParameter.getBitOffset() + previousParameter.getSize() - 1) / (8 * previousParameter
                    .getContainerSize()));
            int index2 = parameter.getStartIndex();
            isContiguous &= (index2 > index1 + 1);
        }

        return isContiguous;
    }

    private void checkParametersConsistency(List<Parameter> parameters) throws ChannelException {
        Parameter parameter = null;
        ListIterator<Parameter> it = parameters.listIterator();
        while (it.hasNext()) {
            Parameter previousParameter = null;
            if (it.previousIndex() >= 0) {
                previousParameter = parameter;
            }
            parameter = it.next();

            // Needed because the gap test treats a null start index as contiguous.
            if (parameter.getStartIndex() == null) {
                throw new ChannelException("The property start index must not be null", ChannelExceptionCode.PARAMETER_ERROR);
            }

            checkParameter(parameter, previousParameter);
        }
    }

    private void checkParameter(Parameter parameter, Parameter previousParameter) throws ChannelException {
        if (haveNonContiguousStartIndexes(parameter, previousParameter)) {
            throw new ChannelException("The start indexes of the parameters are not contiguous", ChannelExceptionCode.PARAMETER_ERROR);
        }
        // Each parameter is compared only with its predecessor, which is enough to make the whole
        // batch agree.
        if (previousParameter != null && !parameter.getPropertyID().equals(previousParameter.getPropertyID())) {
            throw new ChannelException("The property ids of the parameters should all be equal", ChannelExceptionCode.PARAMETER_ERROR);
        }
        if (previousParameter != null && !(parameter.getObjectIndex().equals(previousParameter.getObjectIndex()))) {
            throw new ChannelException("The object indexes of the parameters should all be equal", ChannelExceptionCode.PARAMETER_ERROR);
        }
    }

    /**
     * Packs values into containerSize * count bytes. A non-empty dataArray is used as the starting
     * content, so bits outside the packed parameters keep its values. leftOffset is the number of
     * bits to the right of the parameter's last bit. With 1-byte containers, count 2, the first
     * start 3 and this parameter at start 4 with offset 2 and size 3: 16 - (8+2+3) = 3, so the
     * mask is 0b111 shifted left by 3.
     */
    private byte[] getDataFromParameters(List<Parameter> parameters, byte[] dataArray, int count) throws ChannelException {
        int sizeMaxChannel = parameters.get(0).getContainerSize();
        int realDatapointSize = sizeMaxChannel * count;
        // This is the binary data send to the write property command. It is empty first
        BigInteger result = new BigInteger(new byte[realDatapointSize]);
        // If there's previous data, get the binary big num from it
        if (dataArray.length != 0) {
            // The bytes are read as signed two's complement, so a leading byte of 0x80 or more
            // makes result negative; the 256^n step below gives the original bytes back.
            result = new BigInteger(dataArray);
        }
        for (Parameter parameter : parameters) {
            int size = parameter.getSize();
            int bitOffset = parameter.getBitOffset();
            BigInteger value = convertParameterValueForProductIfNecessary(parameter);
            byte[] maskArray = new byte[sizeMaxChannel * count];
            Arrays.fill(maskArray, (byte) 0xFF);
            BigInteger mask = new BigInteger(1, maskArray);
            int relativeStartIndex = parameter.getStartIndex() - parameters.get(0).getStartIndex();
            int leftOffset = ((realDatapointSize * 8) - (parameter.getContainerSize() * relativeStartIndex * 8 + bitOffset + size));
            mask = mask.and(new BigDecimal(Math.pow(2, size) - 1).toBigInteger().shiftLeft(leftOffset));

            // Set the parameter's old value to zero (hence the not)
            result = result.and(mask.not());
            // The value is shifted but not masked, so it has to fit in size bits to leave
            // neighbouring fields unchanged.
            value = value.shiftLeft(leftOffset);
            // Finally, add the new value to it.
            result = result.or(value);
        }

        // Handle negative numbers: add 256^n so the sign byte can be dropped
        BigInteger bigMax = new BigDecimal(Math.pow(MAX_INT_1_BYTE, realDatapointSize)).toBigInteger();
        byte[] byteResult = bigMax.add(result).toByteArray();
        byteResult = Arrays.copyOfRange(byteResult, 1, byteResult.length);// suppression du premier
        // octet de codage signe
        // (donc les 8 premiers bits
        return byteResult;
    }

    private BigInteger convertParameterValueForProductIfNecessary(Parameter parameter) throws ChannelException {
        // When no convertor strategy matches, that is only logged, and the raw value is used;
        // toBigInteger drops any fractional part. Convertor output is read as an unsigned
        // magnitude.
        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = null;
        try {
            parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(parameterCatalog);
        } catch (ParameterConversionException e) {
            logger.warn("parameter converstion strategy not matched", e);
        }
        if (parameterValuesConvertor != null) {
            return new BigInteger(1, parameterValuesConvertor.convertValueForProduct(parameter.getValue()));
        }
        return parameter.getValue().toBigInteger();
    }

    @Override
    public BigDecimal convertParameterValueForTxaIfNecessary(Parameter parameter, BigInteger data) throws ChannelException {
        // A missing strategy is only logged and the raw integer comes back, but a failed
        // conversion is rethrown. toByteArray is minimal two's complement, so 0x80 reaches the
        // convertor as the two bytes 00 80.
        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        ParameterValuesConvertor parameterValuesConvertor = null;
        try {
            parameterValuesConvertor = ParameterValuesConvertorFactory.getParameterConvertor(parameterCatalog);
        } catch (ParameterConversionException e) {
            logger.warn("parameter converstion strategy not matched", e);
        }
        if (parameterValuesConvertor != null) {
            try {
                return parameterValuesConvertor.convertValueForTXA(data.toByteArray());
            } catch (ParameterConversionException e) {
                throw new ChannelException("failed to convert the parameter", e, ChannelExceptionCode.PARAMETER_ERROR);
            }
        }
        return new BigDecimal(data);
    }

    /**
     * Reverses getDataFromParameters. The bytes are read unsigned, shifted so the parameter's last
     * bit lands at bit 0, then masked to its size. 0x28 with offset 2 and size 3 gives 0x28 >> 3 =
     * 5. The shift uses the catalog entry's size.
     */
    private BigDecimal getParameterValueFromData(byte[] dataArray, Parameter parameter) throws ChannelException {
        if (parameter == null) {
            return null;
        }

        BigInteger data = new BigInteger(1, Arrays.copyOfRange(dataArray, 0, dataArray.length));

        ParameterCatalog parameterCatalog = catalogService.getParameter(parameter.getNameRef());
        data = data.shiftRight((dataArray.length * 8) - parameterCatalog.getSize() - parameter.getBitOffset());
        data = data.and(new BigDecimal(Math.pow(2, parameter.getSize()) - 1).toBigInteger());

        return convertParameterValueForTxaIfNecessary(parameter, data);
    }

    private BigDecimal getParameterValueFromAllTheParamValues(byte[] dataArray, int firstParameterStartIndex, Parameter parameter) throws ChannelException {
        if (parameter == null) {
            return null;
        }
        // data holds the whole block read unsigned. The shift drops every bit after this
        // parameter's last bit.
        BigInteger data = new BigInteger(1, Arrays.copyOfRange(dataArray, 0, dataArray.length));
        int relativePosition = 0;
        // Non-private parameters are placed as if the block began at start index 1. With 4 bytes
        // of data, 1-byte containers, start 3, offset 0 and size 8, the shift is 32-16-8 = 8,
        // which isolates the third byte.
        if (parameter.isPrivate()) { // private parameters are positioned relative to the first parameter
            relativePosition = parameter.getStartIndex() - firstParameterStartIndex;
        } else {
            relativePosition = parameter.getStartIndex() - 1;
        }
        data = data.shiftRight((dataArray.length * 8) - (8 * relativePosition * parameter.getContainerSize()) - parameter.getSize() - parameter.getBitOffset());
        data = data.and(new BigDecimal(Math.pow(2, parameter.getSize()) - 1).toBigInteger());

        return convertParameterValueForTxaIfNecessary(parameter, data);
    }

    @Override
    public String getMediaProperty() {
        // Returns the propertyMedia component property declared on the class, or null when it is
        // absent.
        return PropertiesUtils.toString(componentContext.getProperties().get("propertyMedia"), null);
    }

    /**
     * Each unbind method below clears its field only for the instance currently held.
     */
    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(KnxCommunicator communicator) {
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService catalogService) {
        if (this.catalogService == catalogService) {
            this.catalogService = null;
        }
    }

    @Override
    public void writePrivateParameters(IndividualAddress address, byte[] dataArray, int count, List<Parameter> parameters) throws ChannelException {
        // Requires a non-empty list. The caller supplies count and the existing bytes that the
        // values are merged into. These parameters are not checked for consistency or split into
        // batches, and the write uses the first parameter's object index, property id and start
        // index.
        Collections.sort(parameters, new ParameterStartIndexComparator());
        Parameter firstParameter = parameters.get(0);
        byte[] byteResult = getDataFromParameters(parameters, dataArray, count);
        try {
            communicator.propertyWrite(address, firstParameter.getObjectIndex(), firstParameter.getPropertyID(), count, firstParameter.getStartIndex(), byteResult);
        } catch (KnxCommunicatorException e) {
            throw createWritingParameterChannelException(e);
        }
    }
}
