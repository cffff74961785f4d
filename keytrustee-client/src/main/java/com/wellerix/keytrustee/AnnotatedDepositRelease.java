package com.wellerix.keytrustee;

/**
 * This extended interface for deposit information includes not just the
 * contents and basic metadata about a deposit, but also information about how
 * the deposit information was obtained, available through {@link #getDepositInfo()}.
 */
public interface AnnotatedDepositRelease extends DepositRelease, DepositInfo {
	
	/**
	 * This is the deposit information on the requested object.
	 * @return The deposit info
	 */
	DepositInfo getDepositInfo();

}
