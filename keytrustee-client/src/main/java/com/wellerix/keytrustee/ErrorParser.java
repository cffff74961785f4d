package com.wellerix.keytrustee;

import com.wellerix.keytrustee.error.DatabaseUnreachableException;
import com.wellerix.keytrustee.error.DatabaseWriteTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ErrorParser parses responses from the KTS to determine 
 * if the server responded with a specific KTS error.
 * <br /><br />
 * Responses with a specific KTS error start with
 * <b>KTE[error code]: Error message text</b>
 * <br /><br />
 * ErrorParser uses the following implementation to determine which
 * KTS error code (if any) is the cause of the request failure.<br />
 * <ul>
 * <li>From the response, locate the <b>KTE[x]:</b> prefix where x is the errorcode</li>
 * <li>Remove any characters before and including the first ':' into the error message</li>
 * <li>Initialize error message to <b>HTTP [HTTP response code]: [Error message]</b></li>
 * <li>Initialize exception to ConnectException</li>
 * <li>If [x] == DatabaseWriteTimeoutExceptionErrorCode, 
 * then exception = DatabaseWriteTimeoutException, error message remains the same</li>
 * <li>If [x] == DatabaseUnreachableExceptionErrorCode,
 * then exception = DatabaseUnreachableException, error message remains the same </li>
 * </ul>
 */

public class ErrorParser {

	private static ErrorParser instance = null;
	private Properties errorCodes = null;
	
	private ErrorParser() {
	}
	
	public static synchronized ErrorParser getInstance() {
        if (instance == null) {
            instance = new ErrorParser();
        }
        return instance;
    }
	
	public void initErrorCodes(Properties properties) {
		this.errorCodes = properties;
	}
	
	private static final String ERROR_PREFIX = "KTE";
	private static final Pattern KT_ERR_CODE = Pattern.compile("^"+ERROR_PREFIX+"\\d+:");

	/**
	 * Parse the response to attempt to extract the KTS error.
	 * An IOException will always be thrown.  If the error is a KTS error, a more specific 
	 * IOException class may be thrown and the IOException will have a more specific message
	 * containing the detail message provided by KTS.
	 *  
	 * @param response The Response from the Connection
	 * @throws IOException
	 */
	public void parseHtmlError(URLResponse response) throws IOException {
        String description = response.getContent();
        Matcher ktErrMatcher = KT_ERR_CODE.matcher(description);
		if (ktErrMatcher.find()) {
			String errorCode = ktErrMatcher.group();
			String errorText = description.substring(description.indexOf(':')+1).trim();
			generateException(errorCode, errorText, response.getStatusCode());
		}
		throw new ConnectException(buildErrorString(response.getStatusCode(), 
				response.getStatusText()));
	}

	private void generateException(String errorCode, String errorText, int httpStatus) 
			throws IOException {
		String fullError = buildErrorString(httpStatus, errorText);
		String numCode = errorCode.substring(ERROR_PREFIX.length(), errorCode.length()-1);
		if (codeMatches(DatabaseWriteTimeoutException.getErrorType(), numCode)) {
			throw new DatabaseWriteTimeoutException(fullError);
		} else if (codeMatches(DatabaseUnreachableException.getErrorType(), numCode)) {
			throw new DatabaseUnreachableException(fullError);
		}
		throw new ConnectException(fullError);
	}

	private boolean codeMatches(String key, String code) {
		return errorCodes != null && code != null && 
				Objects.equals(code, errorCodes.getProperty(key, null));
	}

	private String buildErrorString(int code, String text) {
		return "HTTP "+code+": "+text+".";
	}
}
