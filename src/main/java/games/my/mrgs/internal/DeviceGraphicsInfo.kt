/*
 * Holds an immutable snapshot of graphics-device details, all nullable. A caller fills a
 * DeviceGraphicsInfoBuilder through chained setters and then calls build(). build() passes the
 * builder to this class's constructor, which copies each value once through the builder's *2
 * accessors. The built object never reads the builder again, so changing or reusing the builder
 * afterwards leaves earlier results unchanged. Any value that was never set reads back as null.
 */
package games.my.mrgs.internal

import games.my.mrgs.MRGSDevice

/**
 * The constructor depends on the builder only while init runs and keeps no reference to it.
 */
class DeviceGraphicsInfo(builder: DeviceGraphicsInfoBuilder) :
    MRGSDevice.GraphicsInfo() {

    /**
     * These are read-only and assigned once in init, so a built instance never changes; null means
     * the builder never received a value.
     */
    private val id: String?
    private val name: String?
    private val type: String?
    private val vendor: String?
    private val vendorId: String?
    private val version: String?
    private val memorySize: String?
    private val multiThreaded: Boolean?
    private val shaderLevel: String?

    init {
        // These reads copy the builder's current values at construction, so setters called after
        // build() cannot alter this instance.
        this.id = builder.getId2()
        this.name = builder.getName2()
        this.type = builder.getType2()
        this.vendor = builder.getVendor2()
        this.vendorId = builder.getVendorId2()
        this.version = builder.getVersion2()
        this.memorySize = builder.getMemorySize2()
        this.multiThreaded = builder.isMultiThreaded2()
        this.shaderLevel = builder.getShaderLevel2()
    }

    /**
     * Each override returns the stored value unchanged, which may be null; no defaults are
     * substituted.
     */
    override fun getId(): String? {
        return id
    }

    override fun getMemorySize(): String? {
        return memorySize
    }

    override fun getName(): String? {
        return name
    }

    override fun getShaderLevel(): String? {
        return shaderLevel
    }

    override fun getType(): String? {
        return type
    }

    override fun getVendor(): String? {
        return vendor
    }

    override fun getVendorId(): String? {
        return vendorId
    }

    override fun getVersion(): String? {
        return version
    }

    override fun isMultiThreaded(): Boolean? {
        return multiThreaded
    }

    /**
     * This is a mutable collector with no validation. Every setter overwrites its field and
     * returns this for chaining, and passing null clears a value set earlier.
     */
    class DeviceGraphicsInfoBuilder : MRGSDevice.GraphicsInfo.Builder {
        private var id: String? = null
        private var name: String? = null
        private var type: String? = null
        private var vendor: String? = null
        private var vendorId: String? = null
        private var version: String? = null
        private var memorySize: String? = null
        private var multiThreaded: Boolean? = null
        private var shaderLevel: String? = null

        /**
         * The *2 accessors are not overrides. They give DeviceGraphicsInfo's init read access to
         * the builder's private fields.
         */
        fun getId2(): String? {
            return id
        }

        fun getMemorySize2(): String? {
            return memorySize
        }

        /**
         * Each call creates a new, independent instance from the values current at that moment.
         * Calling build() twice with a setter in between yields two different snapshots.
         */
        override fun build(): MRGSDevice.GraphicsInfo {
            return DeviceGraphicsInfo(this)
        }

        /**
         * This is three-state: true, false, or null when multi-threading was never set.
         */
        fun isMultiThreaded2(): Boolean? {
            return multiThreaded
        }

        fun getName2(): String? {
            return name
        }

        fun getShaderLevel2(): String? {
            return shaderLevel
        }

        fun getType2(): String? {
            return type
        }

        fun getVendor2(): String? {
            return vendor
        }

        fun getVendorId2(): String? {
            return vendorId
        }

        fun getVersion2(): String? {
            return version
        }

        /**
         * This setter overwrites any earlier id and returns the same builder. For example,
         * setId("a").setId(null) leaves id null.
         */
        override fun setId(id: String?): DeviceGraphicsInfoBuilder {
            this.id = id
            return this
        }

        override fun setMemorySize(memorySize: String?): DeviceGraphicsInfoBuilder {
            this.memorySize = memorySize
            return this
        }

        /**
         * This setter accepts null, which resets the flag to unknown instead of false.
         */
        override fun setMultiThreaded(multiThreaded: Boolean?): DeviceGraphicsInfoBuilder {
            this.multiThreaded = multiThreaded
            return this
        }

        override fun setName(name: String?): DeviceGraphicsInfoBuilder {
            this.name = name
            return this
        }

        override fun setShaderLevel(shaderLevel: String?): DeviceGraphicsInfoBuilder {
            this.shaderLevel = shaderLevel
            return this
        }

        override fun setType(type: String?): DeviceGraphicsInfoBuilder {
            this.type = type
            return this
        }

        override fun setVendor(vendor: String?): DeviceGraphicsInfoBuilder {
            this.vendor = vendor
            return this
        }

        override fun setVendorId(vendorId: String?): DeviceGraphicsInfoBuilder {
            this.vendorId = vendorId
            return this
        }

        override fun setVersion(version: String?): DeviceGraphicsInfoBuilder {
            this.version = version
            return this
        }
    }
}
