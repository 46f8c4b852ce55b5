/*
 * Holds the four string values that MetadataClientRegister packs into a route's handler: a regex,
 * its replacement address, extra fields and response fields. MetadataClientRegister creates
 * instances through the nested builder and serialises them to a JSON string. It can also be
 * created directly through the all-arguments or no-argument constructor. The getters are what
 * fastjson reads during that serialisation, and the setters keep every field mutable after
 * construction.
 */
package org.apache.shenyu.client.matedata.model;

/**
 * Fields left unset stay null, and fastjson by default omits null values from the JSON it writes.
 */
public class MetadataHandlerParam {

    /**
     * The regex.
     */
    private String regex;

    /**
     * The replace.
     */
    private String replace;

    /**
     * The ext fields.
     */
    private String extFields;

    /**
     * The response fields.
     */
    private String responseFields;

    public MetadataHandlerParam(final String regex, final String replace, final String extFields, final String responseFields) {
        this.regex = regex;
        this.replace = replace;
        this.extFields = extFields;
        this.responseFields = responseFields;
    }

    public MetadataHandlerParam() {
    }

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect an
     * instance already built.
     */
    private MetadataHandlerParam(final Builder builder) {
        regex = builder.regex;
        replace = builder.replace;
        extFields = builder.extFields;
        responseFields = builder.responseFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Its constructor is private, so builder() is the only way to obtain one; each setter returns
     * the same builder for chaining.
     */
    public static final class Builder {

        private String regex;

        private String replace;

        private String extFields;

        private String responseFields;

        private Builder() {
        }

        public Builder regex(final String regex) {
            this.regex = regex;
            return this;
        }

        public Builder replace(final String replace) {
            this.replace = replace;
            return this;
        }

        public Builder extFields(final String extFields) {
            this.extFields = extFields;
            return this;
        }

        public Builder responseFields(final String responseFields) {
            this.responseFields = responseFields;
            return this;
        }

        /**
         * Each call creates a new instance from the values set so far, so one builder can produce
         * several objects.
         */
        public MetadataHandlerParam build() {
            return new MetadataHandlerParam(this);
        }
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(final String regex) {
        this.regex = regex;
    }

    public String getReplace() {
        return replace;
    }

    public void setReplace(final String replace) {
        this.replace = replace;
    }

    public String getExtFields() {
        return extFields;
    }

    public void setExtFields(final String extFields) {
        this.extFields = extFields;
    }

    public String getResponseFields() {
        return responseFields;
    }

    public void setResponseFields(final String responseFields) {
        this.responseFields = responseFields;
    }

    /**
     * Wraps each value in single quotes; a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "MetadataHandlerParam{"
                + "regex='" + regex + '\''
                + ", replace='" + replace + '\''
                + ", extFields='" + extFields + '\''
                + ", responseFields='" + responseFields + '\''
                + '}';
    }
}
