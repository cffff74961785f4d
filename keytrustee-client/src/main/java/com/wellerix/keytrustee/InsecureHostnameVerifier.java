package com.wellerix.keytrustee;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

 /**
  * Disables hostname verification so that the default Java HTTP client
  * can make insecure SSL requests.
  */
 class InsecureHostnameVerifier implements HostnameVerifier {

     @Override
     public boolean verify(String hostname, SSLSession session) {
         return true;
     }

 }
