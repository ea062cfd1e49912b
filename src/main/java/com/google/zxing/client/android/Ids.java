/*
 * Integer message codes for the scanner; restart_preview is posted as a delayed empty Handler
 * message.
 */
package com.google.zxing.client.android;

public interface Ids {

  /**
   * message id for scanner
   */
  int decode = 1;
  int decode_failed = 2;
  int decode_succeeded = 3;
  int launch_product_query = 4;
  int quit = 5;
  int restart_preview = 6;
  int return_scan_result = 7;
}
