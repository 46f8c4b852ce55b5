package org.apache.shenyu.admin.model.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * Interface call records.
 */
@Data
public class InterfaceCallRecordDO implements Serializable {

    private static final long serialVersionUID = -5668231003452631688L;

    /**
     * ID.
     */
    private String id;
    
    /**
     * User id.
     */
    private String userId;
    
    /**
     * Request URI.
     */
    private String requestUri;
    
    /**
     * upstream path.
     */
    private String path;
    
    /**
     * upstream IP.
     */
    private String upstreamIp;
    
    /**
     * Interface call status.
     */
    private Integer status;
    
    /**
     * Business field.
     */
    private String businessField;
    
    /**
     * Interface call recording time.
     */
    private String timeLocal;
    
    /**
     * Request body.
     */
    private String requestBody;
    
    /**
     * Response body.
     */
    private String responseBody;
    
    /**
     * Upstream response time.
     */
    private Long upstreamResponseTime;
    
    /**
     * Function description.
     */
    private String functionDesc;
    
    /**
     * Extended field 1.
     */
    private String extendedField1;
    
    /**
     * Extended field 2.
     */
    private String extendedField2;
    
    /**
     * Extended field 3.
     */
    private String extendedField3;
}
