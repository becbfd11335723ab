/*
 * Holds a tree of stream endpoints (mount points with their transports, servers and ports) and
 * turns it into a playback URL. Callers fill it through the create*, set* and push* methods. These
 * write to the current mount point, server, transport or port and then append it to its parent
 * list, so a create call has to come before the set and push calls for the same item. getStream_2
 * builds a URL from the current items; when that fails it steps on to the next port, server,
 * transport or mount, and index fields keep its place between calls. The result is cached in
 * stream until setStreamFailed clears the success flag, and clear resets the indices and the list
 * for a new build.
 */
package com.sollavo.v2.triton

import com.google.gson.annotations.SerializedName
import com.sollavo.core.utils.Logger
import java.util.UUID

class TritonStreamModel {
    /**
     * These are the current items. While building, they are what the set* and push* methods write
     * to; while generating, they are the cursor whose fields concatenateStream reads.
     */
    var mountPoint: Mountpoint? = null
    var server: Server? = null
    var transport: Transport? = null

    var mountPoints: ArrayList<Mountpoint> = arrayListOf()
    var stream: Stream = Stream()

    /**
     * Next positions to read in mountPoints and in the current mount's servers and transports.
     * getMountPoint_2 resets the transport index and getTransport_2 resets the server index, so
     * each inner list restarts from 0 under a new parent.
     */
    private var globalServerIndex: Int = 0
    private var globalTransportIndex: Int = 0
    private var globalMountIndex: Int = 0
    private var globalPortIndex: Int = 0

    /**
     * No method here sets it, and getStream_2 builds nothing until it is true.
     */
    var isSuccessData: Boolean = false

    private fun concatenateStream(): String? {
        // Needs a current mount and server. getCorrectPort advances the server's port cursor on
        // every call, even when the status check then fails, so each call tries the next port:
        // with ports A and B, successive calls see A, then B, then none.
        mountPoint?.also { point ->
            server?.also { server ->
                server.getCorrectPort()?.also { port ->
                    // A mount without a status or status code is skipped.
                    if ((point.serverStatus?.statusCode?.toIntOrNull() ?: 0) in 200..299) {
                        port.portType?.also {
                            "${it}://${server.ip}:${port.port}/${point.mount}${getMountSuffix()}?${getApplicationID()}".also { stream -> return stream }
                        }
                        return "${transport?.transport}://${server.ip}:${port.port}/${point.mount}${getMountSuffix()}?${getApplicationID()}"
                    }
                }
            }
        }
        return null
    }

    /**
     * Makes at most four attempts per call, one at each level: the current items, then the next
     * server, then the next transport (which also picks its first server), then the next mount
     * (which also picks its first transport and server). Returns "" if all four fail, and the
     * indices keep their place, so a later call continues from there.
     */
    private fun generateStream(): String {
        mountPoint?.also { //firstLevel:  mount available
            concatenateStream()?.also { stream ->
                if (stream.isNotEmpty()) return stream
            }
            //loop server list until we get a stream or nil
            getServer_2()
            server?.also {
                concatenateStream()?.also { stream ->
                    if (stream.isNotEmpty()) return stream
                }
            }
            getTransport_2()
            transport?.also {
                concatenateStream()?.also { stream ->
                    if (stream.isNotEmpty()) return stream
                }
            }
            getMountPoint_2()
            mountPoint?.also {
                concatenateStream()?.also { stream ->
                    if (stream.isNotEmpty()) return stream
                }
            }
        } ?: run {//loop mount list until we get a stream or nil
            // Reached only when there is no current mount; it tries just the next mount in the
            // list.
            getMountPoint_2()
            concatenateStream()?.also { stream ->
                if (stream.isNotEmpty()) return stream
            }
        }
        return ""
    }

    private fun getApplicationID(): String {
        // A fresh random UUID is made for each URL, so two URLs for the same endpoint differ in
        // this parameter.
        return "lsid=app:${UUID.randomUUID()}"
    }

    private fun getMountSuffix(): String {
        // Resolved again for each URL, from the current transport and mount point. The
        // transport's suffix wins; otherwise the shoutcast-v1 metadata suffix, otherwise "".
        val mountSuffix = if (transport?.mountSuffix.isNullOrEmpty())
            mountPoint?.metadata?.shoucastV1?.mountSuffix ?: ""
            ?: "" else transport?.mountSuffix
        Logger.logD("MountSuffix is: $mountSuffix")
        return mountSuffix!!
    }

    private fun getMountPoint_2() {
        // When the list is used up, mountPoint becomes null and the indices stay as they are.
        mountPoint = if (globalMountIndex < mountPoints.size) mountPoints[globalMountIndex] else null
        mountPoint?.also {
            globalMountIndex += 1
            // Chaining to getTransport_2, which chains to getServer_2, leaves the new mount's
            // first transport and first server current.
            globalTransportIndex = 0
            getTransport_2()
        }
    }

    private fun getServer_2() {
        // Null when there is no mount or its servers are used up.
        server = mountPoint?.let { point ->
            if (globalServerIndex < point.servers.size) {
                val server = point.servers[globalServerIndex]
                globalServerIndex += 1
                server
            } else null
        }
    }

    private fun getTransport_2() {
        transport = mountPoint?.let { point ->
            if (globalTransportIndex < point.transports.size) {
                val trnsp = point.transports[globalTransportIndex]
                globalTransportIndex += 1
                trnsp
            } else null
        }
        // Only a found transport restarts the server index; when none is left, server keeps its
        // previous value.
        transport?.also {
            globalServerIndex = 0
            getServer_2()
        }
    }

    fun getStream_2(): String {
        // Rebuilds only on first use or after a failure. isSuccess is set even when generateStream
        // returns "", so that empty text is returned on later calls until setStreamFailed.
        if (!stream.isSuccess && isSuccessData) {
            stream.stream = generateStream()
            stream.isSuccess = true
        }

        return stream.stream
    }

    fun setStreamFailed() {
        // The next getStream_2 then resumes the search from the current indices rather than from
        // the start.
        stream.isSuccess = false
    }

    fun createMountPoint() {
        mountPoint = Mountpoint()
    }

    fun createServer() {
        server = Server()
    }

    fun createTransportWithSuffix(mountSuffix: String?) {
        transport = Transport()
        transport?.mountSuffix = mountSuffix
    }

    fun createPortWithType(portType: String?) {
        // Does nothing without a current server. The new port becomes that server's current port,
        // which setPortData fills and pushPort appends.
        server?.createPortWithType(portType)
    }

    fun createStatus() {
        mountPoint?.serverStatus = Status()

    }

    fun createAudio(
            index: String? = "",
            samplerate: String? = "",
            codec: String? = "",
            bitrate: String? = "",
            channels: String? = ""
    ) {
        // Requires createMediaFormat first, since it writes into mediFormat. All five arguments
        // are always passed, so Audio's own defaults such as "22050" never apply here; an omitted
        // argument becomes "".
        mountPoint?.mediFormat?.audio = Audio(index, samplerate, codec, bitrate, channels)
    }

    fun createMediaFormat(
            container: String? = "",
            cuepoints: String? = "",
            trackScheme: String? = ""
    ) {
        mountPoint?.mediFormat = MediaFormat(container, cuepoints, trackScheme)
    }

    fun pushMountPoint() {
        // Appends the same object each time it is called, so pushing twice lists the mount twice.
        mountPoint?.also { mountPoints.add(it) }
    }

    fun pushServer() {
        server?.also { mountPoint?.servers?.add(it) }
    }

    fun pushTransport() {
        // Must follow createTransportWithSuffix, because transport is dereferenced with !!.
        mountPoint?.transports?.add(transport!!)
    }

    fun pushPort() {
        server?.pushPort()
    }

    fun pushMetadataWithName(
            name: String, mountSuffix: String?, streamSuffix: String?, metadataSuffix: String?, isEnabled: Boolean
    ) {
        mountPoint?.also { mp ->

            mp.metadata?.also { md ->
                val mdata = Metadata.MData(isEnabled, mountSuffix, streamSuffix, metadataSuffix)
                // An unrecognised name is ignored. metadata is never null, so only the name
                // decides what is set.
                when (name) {
                    "shoutcast-v1" -> md.shoucastV1 = mdata
                    "shoutcast-v2" -> md.shoucastV2 = mdata
                    "sse-sideband" -> md.sideBand = mdata
                }
            }

        }
    }

    //setting value
    fun setMetadata(metadata: Metadata.MData, name: String) {
        mountPoint?.also { mp ->

            mp.metadata?.also { md ->
                when (name) {
                    "shoutcast-v1" -> md.shoucastV1 = metadata
                    "shoutcast-v2" -> md.shoucastV2 = metadata
                    "sse-sideband" -> md.sideBand = metadata
                }
            }

        }
    }

    fun setTransport(transport: String?) {
        this.transport?.transport = transport
    }

    fun setSendPageUrl(sendPage: String?) {
        mountPoint?.sendpageUrl = sendPage
    }

    fun setAuthentication(authentication: String?) {
        mountPoint?.authentication = authentication
    }

    fun setBitrate(bitrate: String?) = let { mountPoint?.bitrate = bitrate }
    fun setFormat(format: String?) = let { mountPoint?.format = format }
    fun setMount(mount: String?) = let { mountPoint?.mount = mount }
    fun setTimeout(timeout: String?) = let { mountPoint?.timeout = timeout }

    //status
    fun setStatusCode(statusCode: String?): Boolean {
        // A code from 300 to 399 passes here, yet concatenateStream accepts only 200 to 299 and
        // skips that mount.
        mountPoint?.serverStatus?.statusCode = statusCode
        // Codes below 400 count as usable, e.g. "302" returns true and "404" false. A null, empty
        // or non-numeric code returns false.
        statusCode?.toIntOrNull()?.also { return it < 400 }
        return false
    }

    fun setStatusMessage(message: String?) {
        mountPoint?.serverStatus?.statusMessage = message
    }

    //server
    fun setServerIP(ip: String?) {
        server?.also {
            // A null ip keeps the previous address.
            if (ip != null) {
                it.ip = ip
            }
        }
    }

    fun setServerPort(port: Server.Port) {
        // Appends directly to ports without touching the current port.
        server?.ports?.add(port)
    }

    fun setPortData(port: String?) {
        server?.setPortData(port)
    }

    /**
     * Leaves mountPoint, server, transport, isSuccessData and the cached URL text in place. Only
     * the flag is cleared, so the next getStream_2 rebuilds.
     */
    fun clear() {
        globalServerIndex = 0
        globalTransportIndex = 0
        globalMountIndex = 0
        globalPortIndex = 0

        mountPoints.clear()
        stream.isSuccess = false
    }

    /**
     * authentication, sendpageUrl and timeout default to "0"; the other text fields default to "".
     */
    class Mountpoint {
        var authentication: String? = "0"
        val servers: ArrayList<Server> = arrayListOf()
        var bitrate: String? = ""
        var format: String? = ""
        var mediFormat: MediaFormat? = null
        val metadata: Metadata = Metadata()
        var metrixTag: String? = ""
        var mount: String? = ""
        var sendpageUrl: String? = "0"
        var serverStatus: Status? = null
        var timeout: String? = "0"
        val transports: ArrayList<Transport> = arrayListOf()
    }

    class Server {

        /**
         * The current port: while building, the port being filled; while generating, the cursor of
         * getCorrectPort. pushPort nulls it, so generation starts at ports[0].
         */
        var port: Port? = null

        fun createPortWithType(portType: String?) {
            port = Port()
            port?.portType = portType
        }

        fun pushPort() {
            port?.also { ports.add(it) }
            port = null
        }

        @SerializedName("ports")
        var ports: ArrayList<Port> = arrayListOf()

        var ip: String = ""

        // Picks the first port, or advances to the one after the current port
        fun getCorrectPort(): Port? {
            // The list must hold at least one port here, since ports[0] is read without a check.
            if (port == null)
                port = ports[0]
            else {
                for (i in ports.indices) {
                    // Ports are compared by identity, as Port does not override equals. Stepping
                    // past the last port sets null, so the following call starts again at
                    // ports[0].
                    if (ports[i] == port) {
                        port = if (i + 1 < ports.size) ports[i + 1] else null
                        break
                    }
                }
            }
            return port
        }

        fun setPortData(portData: String?) {
            portData?.also {
                port?.port = it
            }
        }

        class Port {
            @SerializedName("type")
            var portType: String? = ""

            @SerializedName("content")
            var port: String? = ""
        }
    }
    class Transport {
        /**
         * Appended after the mount in the URL, and preferred over the shoutcast-v1 suffix when
         * non-empty.
         */
        var mountSuffix: String? = ""

        @SerializedName("content")
        var transport: String? = ""
    }
    class Status {
        @SerializedName("status-code")
        var statusCode: String? = ""

        @SerializedName("status-message")
        var statusMessage: String? = ""
    }

    class Metadata {
        @SerializedName("shoutcast-v1")
        var shoucastV1: MData? = null

        @SerializedName("shoutcast-v2")
        var shoucastV2: MData? = null

        @SerializedName("sse-sideband")
        var sideBand: MData? = null

        class MData(
                var isEnabled: Boolean = false,
                var mountSuffix: String? = "",
                var streamSuffix: String?,
                var metadataSuffix: String? = ""
        ) {

            /**
             * Mount suffix first, then stream suffix, else "": mountSuffix "" and streamSuffix
             * "/s" give "/s".
             */
            fun getCorrectSuffix(): String {
                return if (mountSuffix.isNullOrEmpty())
                    if (streamSuffix.isNullOrEmpty()) "" else streamSuffix.toString()
                else mountSuffix.toString()
            }
        }
    }

    class MediaFormat(
            var container: String? = "",
            var cuepoints: String? = "",
            var trackScheme: String? = ""
    ) {
        var audio: Audio? = null
    }
    class Audio(
            index: String? = "0",
            samplerate: String? = "22050",
            codec: String? = "mp3",
            bitrate: String? = "64000",
            channels: String? = "2"
    ) {
        var index: String? = index

        var samplerate: String? = samplerate

        var codec: String? = codec

        var bitrate: String? = bitrate

        var channels: String? = channels
    }

    class Stream {
        /**
         * The last built URL; isSuccess says whether it may be returned again without rebuilding.
         */
        var stream: String = ""
        var isSuccess: Boolean = false
    }
}
