/*
 * Class with no fields, so Gson writes it as an empty JSON object.
 */
package com.evrodor.dingbox.data.request;

public class ReqUpdatePlanTime {
}
