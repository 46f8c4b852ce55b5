/*
 * Verifies request signatures. Each check method gathers query parameters, optional form fields
 * and the appKey and timestamp headers into one map, recomputes the sign with getSign and compares
 * it with the request's sign header. The digest input is the secret, the sorted parameter string,
 * the whitespace-stripped body and the secret again. Later putAll calls win, so header values
 * override query and form values.
 */
package org.apache.shenyu.plugin.open.third.sign.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

public class AuthUtil {
  
  private static Logger log = LoggerFactory.getLogger(AuthUtil.class);
  
  public static final String TOP_SIGN_HEADER_SIGN = "sign";
  
  /**
   * 开放平台签名加密算法.
   *
   * @param params   参数
   * @param body     请求参数
   * @param secret   秘钥
   * @return 执行签名之后字符串
   */
  public static String getSign(Map<String, String> params, String body, String secret) {
    // 拼接待加密参数
    final String bodyStr = Optional.ofNullable(body).orElse("").replaceAll("\\s*", "");
    
    // With secret s, params {timestamp=1, appKey=k} and body "{ a }", the digest input is
    // sappKeyk&timestamp1&{a}s. A blank body adds nothing between the parameters and the closing
    // secret.
    final StringBuilder sb = new StringBuilder(secret);
    sb.append(getParamStringFromMap(params));
    if (StringUtils.isNotBlank(bodyStr)) {
      sb.append(bodyStr);
    }
    sb.append(secret);
    // the secret itself is kept out of the log
    log.debug("签名原文:{}", sb.substring(secret.length(), sb.length() - secret.length()));
    // DigestUtils returns lowercase hex, so the result is uppercased for the exact comparison in
    // the check methods.
    return DigestUtils.md5Hex(sb.toString()).toUpperCase();
  }
  
  /**
   * Signs the query parameters, the two headers and the raw body. A header key replaces a query
   * key of the same name because headerMap is put last.
   */
  public static boolean checkSign(ServerWebExchange exchange, String body, String secret) {
    try {
      ServerHttpRequest request = exchange.getRequest();
      
      Map<String, String> params = new HashMap<>();
  
      Map<String, String> queryMap = getQueryMap(request);
      Map<String, String> headerMap = getHeaderMap(request);
      params.putAll(queryMap);
      params.putAll(headerMap);
      
      String innerSign = getSign(params, body, secret);
      String outerSign = request.getHeaders().getFirst(TOP_SIGN_HEADER_SIGN);
      
      log.debug("innerSign:{}  outerSign:{}", innerSign, outerSign);
      // innerSign is never null, so a missing sign header gives false. Any exception, such as the
      // one new StringBuilder throws for a null secret, is logged and also gives false.
      return Objects.equals(innerSign, outerSign);
    } catch (Exception e) {
      log.error("check sign error:{}", e.getMessage(), e);
      return false;
    }
  }
  
  /**
   * Form fields take the place of the body, so getSign gets null. Fields also present in the query
   * are dropped by getFormMap, and query then header values overwrite in that order.
   */
  public static boolean checkSignWithFormData(ServerWebExchange exchange, MultiValueMap<String, String> formData,
                                           String secret) {
    try {
      ServerHttpRequest request = exchange.getRequest();
      
      Map<String, String> params = new HashMap<>();
      Map<String, String> queryMap = getQueryMap(request);
      Map<String, String> headerMap = getHeaderMap(request);
      Map<String, String> formMap = getFormMap(formData, queryMap);

      params.putAll(formMap);
      params.putAll(queryMap);
      params.putAll(headerMap);
      
      String innerSign = getSign(params, null, secret);
      String outerSign = request.getHeaders().getFirst(TOP_SIGN_HEADER_SIGN);
      
      log.debug("innerSign:{}  outerSign:{}", innerSign, outerSign);
      return Objects.equals(innerSign, outerSign);
    } catch (Exception e) {
      log.error("check sign error:{}", e.getMessage(), e);
      return false;
    }
  }
  
  /**
   * Same as checkSign with no body: only the query parameters and the two headers are signed.
   */
  public static boolean checkSignWithoutBody(ServerWebExchange exchange, String appSecret) {
    try {
      ServerHttpRequest request = exchange.getRequest();
  
      Map<String, String> params = new HashMap<>();
  
      Map<String, String> queryMap = getQueryMap(request);
      Map<String, String> headerMap = getHeaderMap(request);
      params.putAll(queryMap);
      params.putAll(headerMap);
  
      String innerSign = getSign(params, null, appSecret);
      String outerSign = request.getHeaders().getFirst(TOP_SIGN_HEADER_SIGN);

      log.debug("innerSign:{}  outerSign:{}", innerSign, outerSign);
      return Objects.equals(innerSign, outerSign);
    } catch (Exception e) {
      log.error("check sign error:{}", e.getMessage(), e);
      return false;
    }
  }
  
  /**
   * Keeps the first value of each form field, or an empty string when it has none; for example,
   * name=[x, y] gives x.
   */
  private static Map<String, String> getFormMap(MultiValueMap<String, String> formData, Map<String, String> queryMap) {
    Map<String, String> map = new HashMap<>();
    formData.entrySet().stream().filter(entry-> !queryMap.containsKey(entry.getKey()))
      .forEach(entry->map.put(entry.getKey(), CollectionUtils.isEmpty(entry.getValue()) ? "" : entry.getValue().get(0)));
    return map;
  }
  
  private static Map<String, String> getQueryMap(ServerHttpRequest request) {
    MultiValueMap<String, String> queryParams = request.getQueryParams();
    Map<String, String> queryMap = new HashMap<>();
    if (!CollectionUtils.isEmpty(queryParams)) {
      for (Map.Entry<String, List<String>> stringListEntry : queryParams.entrySet()) {
        // Repeated query keys are joined by commas, so ?a=1&a=2 signs a with the value 1,2.
        queryMap.put(stringListEntry.getKey(), String.join(",", stringListEntry.getValue()));
      }
    }
    return queryMap;
  }
  
  private static Map<String, String> getHeaderMap(ServerHttpRequest request) {
    HttpHeaders headers = request.getHeaders();
    Map<String, String> headerMap = new HashMap<>();
    // Both keys are always present. A missing header leaves a null value, which
    // StringBuilder.append writes as the text null.
    headerMap.put("appKey", headers.getFirst("appKey"));
    headerMap.put("timestamp", headers.getFirst("timestamp"));
    return headerMap;
  }
  
  private static String getParamStringFromMap(Map<String, String> params) {
    final StringBuilder sb = new StringBuilder();
    if (params != null && !params.isEmpty()) {
      final String[] keys = params.keySet().toArray(new String[0]);
      // Sorting makes the string independent of HashMap order. Every pair, including the last,
      // ends with &, and a key named sign is skipped.
      Arrays.sort(keys);
      for (String name : keys) {
        if (!"sign".equals(name)) {
          sb.append(name).append(params.get(name)).append("&");
        }
      }
    }
    return sb.toString();
  }
}
