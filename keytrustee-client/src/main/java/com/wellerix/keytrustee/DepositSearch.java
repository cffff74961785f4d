package com.wellerix.keytrustee;

import com.wellerix.keytrustee.impl.DepositSearchImpl;

import java.util.Date;

/**
 * This contains search parameters that drive the search for
 * deposits for a single client.
 */
public interface DepositSearch {
    
    /**
     * This returns the optional keyword search parameter.
     * 
     * @return The keyword or null.
     */
    String getKeyword();
    
    /**
     * This returns the optional before search parameter
     * that limits the search to dates less than a specific value.
     * @return The date/time value
     */
    Date getBefore();
    
    /**
     * This returns the optional after search parameter
     * that limits the search to dates greater than or equal
     * to a specific value.
     * @return The date/time value
     */
    Date getAfter();

    String getGroup();

    Boolean isUUID();

    Boolean isHandle();

    Boolean isEnabled();

    Boolean isDisabled();

    Boolean includeMeta();

    class Builder {
        private String keyword;
        private Date before;
        private Date after;
        private String group;
        private Boolean uuid = new Boolean(false);
        private Boolean handle = new Boolean(false);
        private Boolean enabled = null;
        private Boolean disabled = null;
        private Boolean meta = null;

        public Builder keyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public Builder before(Date before) {
            this.before = before;
            return this;
        }

        public Builder after(Date after) {
            this.after = after;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder uuid(Boolean uuid) {
            this.uuid = uuid;
            if (uuid) this.handle = false;
            return this;
        }

        public Builder handle(Boolean handle) {
            this.handle = handle;
            if (handle) this.uuid = false;
            return this;
        }

        public Builder enabled(Boolean state) {
            this.enabled = state;
            if (null != state && state) this.disabled = false;
            return this;
        }

        public Builder disabled(Boolean state) {
            this.disabled = state;
            if (null != state && state) this.enabled = false;
            return this;
        }

        public Builder meta(Boolean include) {
            this.meta = include;
            return this;
        }

        public DepositSearch build() {
            return new DepositSearchImpl(keyword, before, after, group, uuid, handle, enabled, disabled, meta);
        }

    }

}
