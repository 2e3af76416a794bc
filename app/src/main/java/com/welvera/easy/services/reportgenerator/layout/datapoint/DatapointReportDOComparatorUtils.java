package com.welvera.easy.services.reportgenerator.layout.datapoint;

import com.welvera.easy.channel.DataPoint;

import java.util.Comparator;

public class DatapointReportDOComparatorUtils {

	/**
	 * Private constructor.
	 */
	private DatapointReportDOComparatorUtils() {

	}

	/**
	 * Comparator to put all inputs first and all outputs last, then sort Datapoints according to their DPT number.
	 */
	public static final Comparator<DataPoint> INPUT_OUTPUT_INDEXES_DATAPOINT_COMPARATOR = new Comparator<DataPoint>() {
		@Override
		public int compare(final DataPoint o1, final DataPoint o2) {

			// move inputs up and outputs down
			if (o1.isInput() && !o2.isInput()) {
				return -1;
			} else if (!o1.isInput() && o2.isInput()) {
				return 1;
			} else {
				// Both datapoints are on the same side, so the DPT number decides, in ascending
				// order.
				return o1.getDptNumber().compareTo(o2.getDptNumber());
			}

		}

	};

	/**
	 * Mirror of the comparator above: outputs first, then DPT number.
	 */
	public static final Comparator<DataPoint> OUTPUT_INPUT_INDEXES_DATAPOINT_COMPARATOR = new Comparator<DataPoint>() {
		@Override
		public int compare(final DataPoint o1, final DataPoint o2) {

			// move outputs up and inputs down
			if (o1.isOutput() && !o2.isOutput()) {
				return -1;
			} else if (!o1.isOutput() && o2.isOutput()) {
				return 1;
			} else {
				return o1.getDptNumber().compareTo(o2.getDptNumber());
			}

		}

	};
}
