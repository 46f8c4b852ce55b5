/*
 * Manages fencing targets, each binding one selector upstream address (host, port, protocol,
 * namespace) to at most one owning startup at a time, and lets registration writes through only
 * for that owner. createTarget checks that the address is an existing upstream of a locally
 * managed selector and inserts a target in NEVER state at generation 0. replace (root only) and
 * acquire (the target's principal) hand ownership over through grant, which bumps the generation
 * and mints a new session id. mutate checks session, generation and a strictly increasing client
 * sequence, then runs the operation on the FencedRegisterService matched by plugin name. OFFLINE
 * releases ownership and disable turns the target off, each bumping the generation. Every public
 * method first calls requireEnabled, and those working on an existing target lock the selector row
 * before the target row.
 */
package org.apache.shenyu.admin.service.fencing;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.admin.config.properties.RegistrationFencingProperties;
import org.apache.shenyu.admin.mapper.DiscoveryHandlerMapper;
import org.apache.shenyu.admin.mapper.DiscoveryMapper;
import org.apache.shenyu.admin.mapper.DiscoveryUpstreamMapper;
import org.apache.shenyu.admin.mapper.PluginMapper;
import org.apache.shenyu.admin.mapper.RegistrationFencingTargetMapper;
import org.apache.shenyu.admin.mapper.SelectorMapper;
import org.apache.shenyu.admin.model.entity.DiscoveryDO;
import org.apache.shenyu.admin.model.entity.DiscoveryHandlerDO;
import org.apache.shenyu.admin.model.entity.DiscoveryUpstreamDO;
import org.apache.shenyu.admin.model.entity.PluginDO;
import org.apache.shenyu.admin.model.entity.RegistrationFencingTargetDO;
import org.apache.shenyu.admin.model.entity.SelectorDO;
import org.apache.shenyu.admin.model.enums.DiscoveryTypeEnum;
import org.apache.shenyu.admin.service.register.FencedRegisterService;
import org.apache.shenyu.admin.utils.CommonUpstreamUtils;
import org.apache.shenyu.common.utils.ContextPathUtils;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.PluginNameAdapter;
import org.apache.shenyu.common.utils.UUIDUtils;
import org.apache.shenyu.register.common.dto.URIRegisterDTO;
import org.apache.shenyu.register.common.enums.EventType;
import org.apache.shenyu.register.common.protocol.RegistrationFencingAddress;
import org.apache.shenyu.register.common.protocol.RegistrationFencingProtocol;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registration fencing service implementation.
 */
@Service
public class RegistrationFencingServiceImpl implements RegistrationFencingService {

    /**
     * State of a target that has never been granted; set only by createTarget.
     */
    private static final String NEVER = "NEVER";

    /**
     * Set by grant; the only state in which mutate applies a new write, and the state in which
     * acquire refuses other startups.
     */
    private static final String ACTIVE = "ACTIVE";

    /**
     * Set when an OFFLINE mutation succeeds; acquire may then grant the target again if the
     * expected generation matches.
     */
    private static final String RELEASED = "RELEASED";

    /**
     * Set by disable together with enabled = false; nothing in this class sets enabled back to
     * true.
     */
    private static final String DISABLED = "DISABLED";

    private final RegistrationFencingTargetMapper targetMapper;

    private final SelectorMapper selectorMapper;

    private final PluginMapper pluginMapper;

    private final DiscoveryUpstreamMapper discoveryUpstreamMapper;

    private final DiscoveryHandlerMapper discoveryHandlerMapper;

    private final DiscoveryMapper discoveryMapper;

    /**
     * Only isEnabled is read, through requireEnabled.
     */
    private final RegistrationFencingProperties properties;

    /**
     * Keyed by each service's rpcType and filled once in the constructor; findRegisterService
     * searches the values by adapted plugin name rather than by key.
     */
    private final ConcurrentHashMap<String, FencedRegisterService> registerServices = new ConcurrentHashMap<>();

    /**
     * Create service.
     *
     * @param targetMapper target mapper
     * @param selectorMapper selector mapper
     * @param pluginMapper plugin mapper
     * @param discoveryUpstreamMapper discovery upstream mapper
     * @param discoveryHandlerMapper discovery handler mapper
     * @param discoveryMapper discovery mapper
     * @param properties properties
     * @param services registration services
     */
    public RegistrationFencingServiceImpl(final RegistrationFencingTargetMapper targetMapper,
                                          final SelectorMapper selectorMapper,
                                          final PluginMapper pluginMapper,
                                          final DiscoveryUpstreamMapper discoveryUpstreamMapper,
                                          final DiscoveryHandlerMapper discoveryHandlerMapper,
                                          final DiscoveryMapper discoveryMapper,
                                          final RegistrationFencingProperties properties,
                                          final List<FencedRegisterService> services) {
        this.targetMapper = targetMapper;
        this.selectorMapper = selectorMapper;
        this.pluginMapper = pluginMapper;
        this.discoveryUpstreamMapper = discoveryUpstreamMapper;
        this.discoveryHandlerMapper = discoveryHandlerMapper;
        this.discoveryMapper = discoveryMapper;
        this.properties = properties;
        // Two services reporting the same rpcType leave only the later one in the map.
        services.forEach(service -> registerServices.put(service.rpcType(), service));
    }

    /**
     * Root-only creation of a target; validation failures inside validateTargetRequest and
     * requireEnabled are thrown, while the other refusals come back as error responses.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> createTarget(
            final RegistrationFencingProtocol.TargetRequest request, final boolean root) {
        requireEnabled();
        if (!root) {
            return error("FORBIDDEN", "root principal required");
        }
        // Throws INVALID_REQUEST for any blank field or a port outside 1 to 65535.
        validateTargetRequest(request);

        // Locking the selector row serializes this insert with other calls that lock the same
        // selector, so two concurrent creates for one address cannot both pass the duplicate check
        // below.
        SelectorDO selector = selectorMapper.selectByIdForUpdate(request.selectorId());
        if (Objects.isNull(selector) || !Objects.equals(selector.getNamespaceId(), request.namespaceId())) {
            return error("SOURCE_CONFLICT", "selector binding does not match");
        }
        PluginDO plugin = pluginMapper.selectById(selector.getPluginId());
        if (Objects.isNull(plugin) || StringUtils.isBlank(plugin.getName())) {
            return error("SOURCE_CONFLICT", "selector plugin does not exist");
        }

        // Host and protocol are stored in canonical form so that mutate, which canonicalizes the
        // payload the same way, can compare them by plain equality.
        String canonicalHost;
        String canonicalProtocol;
        try {
            canonicalHost = RegistrationFencingAddress.canonicalHost(request.host());
            canonicalProtocol = RegistrationFencingAddress.canonicalProtocol(request.protocol());
        } catch (IllegalArgumentException exception) {
            return error("INVALID_REQUEST", exception.getMessage());
        }

        // Each upstream URL is canonicalized before comparison; an upstream whose URL cannot be
        // parsed keeps its raw text and then simply fails to match.
        String expectedUrl = CommonUpstreamUtils.buildUrl(canonicalHost, request.port());
        List<DiscoveryUpstreamDO> upstreams = discoveryUpstreamMapper.selectBySelectorId(request.selectorId());
        // A null upstream list counts as not bound; namespace and protocol must also match the
        // request.
        boolean bound = Objects.nonNull(upstreams) && upstreams.stream().anyMatch(upstream ->
                Objects.equals(expectedUrl, canonicalEndpoint(upstream.getUpstreamUrl()))
                        && Objects.equals(request.namespaceId(), upstream.getNamespaceId())
                        && Objects.equals(canonicalProtocol, canonicalProtocol(upstream.getProtocol())));
        if (!bound) {
            return error("SOURCE_CONFLICT", "target address is not an existing selector upstream");
        }

        // Selectors with no discovery handler, or whose discovery row is missing or of LOCAL type,
        // may be fenced; any other discovery type is refused.
        DiscoveryHandlerDO discoveryHandler = discoveryHandlerMapper.selectBySelectorId(request.selectorId());
        if (Objects.nonNull(discoveryHandler)) {
            DiscoveryDO discovery = discoveryMapper.selectById(discoveryHandler.getDiscoveryId());
            if (Objects.nonNull(discovery) && !DiscoveryTypeEnum.LOCAL.getType().equals(discovery.getDiscoveryType())) {
                return error("SOURCE_CONFLICT", "provider-managed selectors cannot be fenced");
            }
        }

        // Duplicates are detected by selector, host and port only, so the same address cannot be
        // protected twice under different protocols.
        RegistrationFencingTargetDO existing = targetMapper.selectBySelectorAddress(
                request.selectorId(), canonicalHost, request.port());
        if (Objects.nonNull(existing)) {
            return error("SOURCE_CONFLICT", "target address is already protected");
        }

        // A new target has no owner and no session, generation 0 and lastSequence 0; for example
        // the first acquire with expectedGeneration "0" moves it to generation 1.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        RegistrationFencingTargetDO target = new RegistrationFencingTargetDO();
        target.setId(UUIDUtils.getInstance().generateShortUuid());
        target.setDateCreated(now);
        target.setDateUpdated(now);
        target.setDomainId(request.domainId());
        target.setNamespaceId(request.namespaceId());
        target.setSelectorId(request.selectorId());
        target.setPluginId(plugin.getId());
        target.setProtocol(canonicalProtocol);
        target.setHost(canonicalHost);
        target.setPort(request.port());
        target.setPrincipalId(request.principalId());
        target.setEnabled(Boolean.TRUE);
        target.setState(NEVER);
        target.setGeneration(0L);
        target.setLastSequence(0L);
        targetMapper.insert(target);
        return RegistrationFencingProtocol.Response.ok(toTargetData(target));
    }

    /**
     * Root-forced takeover guarded by a compare-and-set on generation and current owner, with
     * request-id idempotency.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RegistrationFencingProtocol.Response<RegistrationFencingProtocol.SessionData> replace(
            final String targetId, final RegistrationFencingProtocol.ReplaceRequest request, final boolean root) {
        requireEnabled();
        if (!root) {
            return error("FORBIDDEN", "root principal required");
        }
        if (StringUtils.isBlank(targetId) || Objects.isNull(request)
                || !isUuid(request.requestId()) || !isUuid(request.startupId())
                || StringUtils.isBlank(request.principalId())) {
            return error("INVALID_REQUEST", "invalid replacement request");
        }
        // Throws INVALID_REQUEST when expectedGeneration is not a plain non-negative decimal.
        long expectedGeneration = decimal(request.expectedGeneration());
        RegistrationFencingTargetDO target = lockTargetWithSelector(targetId);
        if (Objects.isNull(target)) {
            return error("TARGET_NOT_FOUND", "target does not exist");
        }

        // The serialized request is kept so a retry can be told apart from a reused request id
        // carrying different content.
        String requestPayload = GsonUtils.getInstance().toJson(request);
        // This replay check runs before the CAS and enabled checks, so a retry of a replace that
        // already succeeded returns the current session even though the generation has since
        // moved.
        if (Objects.equals(request.requestId(), target.getLastRequestId())) {
            if (Objects.equals(requestPayload, target.getLastRequestPayload())) {
                return RegistrationFencingProtocol.Response.ok(toSessionData(target));
            }
            return error("IDEMPOTENCY_CONFLICT", "request id was reused with different content");
        }

        // Null and empty owner ids compare equal, so a target without an owner accepts either.
        // Example: target at generation 3 owned by startup A; a request with expectedGeneration
        // "3" and expectedStartupId A succeeds and grant moves it to 4, and a second request still
        // expecting "3" gets CAS_MISMATCH.
        if (!Objects.equals(target.getGeneration(), expectedGeneration)
                || !Objects.equals(nullToEmpty(target.getOwnerStartupId()), nullToEmpty(request.expectedStartupId()))) {
            return error("CAS_MISMATCH", "owner or generation changed");
        }
        if (!target.getEnabled()) {
            return error("FENCING_REQUIRED", "target is disabled");
        }

        // grant also replaces the target's principal with the requesting one, which then governs
        // later acquire and mutate calls.
        grant(target, request.startupId(), request.principalId());
        target.setLastRequestId(request.requestId());
        target.setLastRequestPayload(requestPayload);
        targetMapper.update(target);
        return RegistrationFencingProtocol.Response.ok(toSessionData(target));
    }

    /**
     * Unconditionally turns the target off; calling it twice bumps the generation twice.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> disable(
            final String targetId, final boolean root) {
        requireEnabled();
        if (!root) {
            return error("FORBIDDEN", "root principal required");
        }
        RegistrationFencingTargetDO target = lockTargetWithSelector(targetId);
        if (Objects.isNull(target)) {
            return error("TARGET_NOT_FOUND", "target does not exist");
        }
        target.setEnabled(Boolean.FALSE);
        target.setState(DISABLED);
        // The generation bump and the cleared session id make any open session fail the session
        // and generation checks in mutate with STALE_SESSION.
        target.setGeneration(target.getGeneration() + 1);
        target.setOwnerStartupId(null);
        target.setSessionId(null);
        target.setDateUpdated(new Timestamp(System.currentTimeMillis()));
        targetMapper.update(target);
        return RegistrationFencingProtocol.Response.ok(toTargetData(target));
    }

    /**
     * Lets the target's own principal take ownership for a startup; it can only win a target that
     * is not currently ACTIVE.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RegistrationFencingProtocol.Response<RegistrationFencingProtocol.SessionData> acquire(
            final RegistrationFencingProtocol.AcquireRequest request, final String principalId) {
        requireEnabled();
        if (Objects.isNull(request) || !isUuid(request.startupId()) || StringUtils.isBlank(principalId)) {
            return error("INVALID_REQUEST", "invalid acquire request");
        }
        long expectedGeneration = decimal(request.expectedGeneration());
        RegistrationFencingTargetDO target = lockTargetWithSelector(request.targetId());
        if (Objects.isNull(target)) {
            return error("TARGET_NOT_FOUND", "target does not exist");
        }
        // Domain and principal must both equal what the target stores, and the principal is the
        // one set at creation or by the latest grant.
        if (!Objects.equals(target.getDomainId(), request.domainId())
                || !Objects.equals(target.getPrincipalId(), principalId)) {
            return error("FORBIDDEN", "target principal or domain does not match");
        }
        if (!target.getEnabled()) {
            return error("FENCING_REQUIRED", "target is disabled");
        }
        // Repeating acquire from the current owner is idempotent: it returns the existing session
        // without checking expectedGeneration or bumping the generation.
        if (ACTIVE.equals(target.getState()) && Objects.equals(target.getOwnerStartupId(), request.startupId())) {
            return RegistrationFencingProtocol.Response.ok(toSessionData(target));
        }
        // While another startup owns the target, ownership can move only through replace or after
        // that owner sends OFFLINE.
        if (ACTIVE.equals(target.getState())) {
            return error("OWNER_CONFLICT", "target has another owner");
        }
        // For a NEVER or RELEASED target the caller must name the current generation; for example
        // after OFFLINE moved a target from 4 to 5, acquiring with "5" succeeds and yields
        // generation 6.
        if (!Objects.equals(target.getGeneration(), expectedGeneration)) {
            return error("CAS_MISMATCH", "generation or startup is not eligible");
        }
        grant(target, request.startupId(), principalId);
        targetMapper.update(target);
        return RegistrationFencingProtocol.Response.ok(toSessionData(target));
    }

    /**
     * Applies one fenced registration write for the session that currently owns a target, in
     * strict sequence order.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public RegistrationFencingProtocol.Response<RegistrationFencingProtocol.MutationData> mutate(
            final RegistrationFencingProtocol.MutationRequest request, final String principalId) {
        requireEnabled();
        if (Objects.isNull(request) || StringUtils.isBlank(principalId) || !isUuid(request.sessionId())
                || !validOperation(request.operation()) || Objects.isNull(request.payload())) {
            return error("INVALID_REQUEST", "invalid mutation request");
        }
        long generation = decimal(request.generation());
        long sequence = decimal(request.clientSequence());
        // grant resets lastSequence to 0, so the first write of each session must use 1.
        if (sequence < 1) {
            return error("INVALID_REQUEST", "clientSequence starts at 1");
        }
        // This unlocked lookup only finds the target id; every identity check is repeated against
        // the locked row below, so a session replaced in the meantime fails with STALE_SESSION.
        RegistrationFencingTargetDO sessionTarget = targetMapper.selectBySessionId(request.domainId(), request.sessionId());
        if (Objects.isNull(sessionTarget)) {
            return error("STALE_SESSION", "session is not active");
        }
        RegistrationFencingTargetDO target = lockTargetWithSelector(sessionTarget.getId());
        if (Objects.isNull(target)
                || !Objects.equals(target.getDomainId(), request.domainId())
                || !Objects.equals(target.getSelectorId(), request.selectorId())
                || !Objects.equals(target.getSessionId(), request.sessionId())
                || !Objects.equals(target.getPrincipalId(), principalId)) {
            return error("STALE_SESSION", "session is not active");
        }
        // Works on a canonical copy; a host or protocol that cannot be canonicalized throws
        // SOURCE_CONFLICT.
        URIRegisterDTO payload = canonicalPayload(request.payload());
        SelectorDO selector = selectorMapper.selectById(target.getSelectorId());
        // The selector name must equal the service name built from the payload's context path and
        // app name; when both are blank that name is null and matches only a selector without a
        // name.
        if (Objects.isNull(selector)
                || !Objects.equals(selector.getNamespaceId(), payload.getNamespaceId())
                || !Objects.equals(selector.getSelectorName(), payloadServiceName(payload))) {
            return error("SOURCE_CONFLICT", "payload service is not bound to selector");
        }
        // The rebuilt request carries the canonical payload, so the register service receives the
        // same host and protocol that are compared below.
        RegistrationFencingProtocol.MutationRequest effectiveRequest = new RegistrationFencingProtocol.MutationRequest(
                request.domainId(), request.sessionId(), request.selectorId(), request.generation(),
                request.clientSequence(), request.operation(), payload);
        if (!Objects.equals(target.getHost(), payload.getHost())
                || !Objects.equals(target.getPort(), request.payload().getPort())
                || !Objects.equals(target.getNamespaceId(), payload.getNamespaceId())
                || !Objects.equals(target.getProtocol(), payload.getProtocol())) {
            return error("SOURCE_CONFLICT", "payload address is not bound to target");
        }
        // This key, operation plus JSON of the canonical payload, is stored as lastPayload and
        // compared on retries.
        String canonical = request.operation() + ':' + GsonUtils.getInstance().toJson(payload);
        long last = Objects.requireNonNullElse(target.getLastSequence(), 0L);
        // a repeated sequence with the same payload replays the stored result
        if (sequence == last && Objects.equals(canonical, target.getLastPayload())) {
            return RegistrationFencingProtocol.Response.ok(new RegistrationFencingProtocol.MutationData(
                    String.valueOf(generation), String.valueOf(sequence), request.operation(), target.getLastResult()));
        }
        // The replay check sits above this state check on purpose: OFFLINE marks the target
        // RELEASED but keeps its session id, so a retry of that final OFFLINE still gets its
        // stored result.
        if (!ACTIVE.equals(target.getState())) {
            return error("SESSION_RELEASED", "session has been terminated");
        }
        if (!Objects.equals(target.getGeneration(), generation)) {
            return error("STALE_SESSION", "session generation has been superseded");
        }
        if (sequence == last) {
            return error("SEQUENCE_CONFLICT", "sequence has another payload");
        }
        if (sequence < last) {
            return error("OBSOLETE_OPERATION", "sequence is obsolete");
        }
        // Only last + 1 is accepted. Example with last = 4: sequence 4 with the same payload
        // replays, 4 with another payload is SEQUENCE_CONFLICT, 3 is OBSOLETE_OPERATION, 6 is
        // SEQUENCE_GAP and 5 is applied. The MAX_VALUE guard keeps last + 1 from overflowing to a
        // negative number.
        if (last == Long.MAX_VALUE || sequence > last + 1) {
            return error("SEQUENCE_GAP", "sequence has a gap");
        }

        // A target whose plugin has no matching register service cannot be written to at all.
        FencedRegisterService service = findRegisterService(target);
        if (Objects.isNull(service)) {
            return error("FENCING_NOT_ENABLED", "registration writer is not guarded");
        }
        String selectorName = selectorName(target.getSelectorId());
        // If the operation throws, the code below never runs, so the target is not updated and the
        // sequence is not consumed.
        String result = applyFencedOperation(service, target, effectiveRequest, generation, selectorName);
        target.setLastSequence(sequence);
        target.setLastPayload(canonical);
        target.setLastResult(result);
        target.setDateUpdated(new Timestamp(System.currentTimeMillis()));
        // OFFLINE ends ownership: the generation bump invalidates the session for new writes and
        // lets a later acquire succeed with the new generation.
        if ("OFFLINE".equals(request.operation())) {
            target.setGeneration(target.getGeneration() + 1);
            target.setState(RELEASED);
            target.setOwnerStartupId(null);
        }
        targetMapper.update(target);
        return RegistrationFencingProtocol.Response.ok(new RegistrationFencingProtocol.MutationData(
                String.valueOf(generation), String.valueOf(sequence), request.operation(), result));
    }

    /**
     * Runs the operation inside a RegistrationFencingContext holding target id, selector, session
     * and generation; try-with-resources closes the context even when the call throws.
     */
    private String applyFencedOperation(final FencedRegisterService service, final RegistrationFencingTargetDO target,
                                        final RegistrationFencingProtocol.MutationRequest request, final long generation,
                                        final String selectorName) {
        try (RegistrationFencingContext ignored = RegistrationFencingContext.enter(
                target.getId(), target.getSelectorId(), target.getSessionId(), generation)) {
            List<URIRegisterDTO> payload = List.of(request.payload());
            // mutate passes only the four operations accepted by validOperation, so the default
            // branch is reached only by other callers.
            return switch (request.operation()) {
                case "REGISTER" -> service.registerURIWithoutFallback(selectorName, payload, target.getNamespaceId());
                case "UPDATE" -> applyFencedUpdate(service, selectorName, payload, target.getNamespaceId(), request.payload().getEventType());
                case "HEARTBEAT" -> service.heartbeatWithoutFallback(selectorName, payload, target.getNamespaceId());
                case "OFFLINE" -> service.offlineWithoutFallback(selectorName, payload, target.getNamespaceId());
                default -> throw new IllegalArgumentException("unsupported operation");
            };
        }
    }

    /**
     * Chooses the write by the payload's event type; a null or any other event type is handled as
     * a plain registration.
     */
    private String applyFencedUpdate(final FencedRegisterService service, final String selectorName,
                                     final List<URIRegisterDTO> payload, final String namespaceId,
                                     final EventType eventType) {
        if (EventType.DRAINING.equals(eventType)) {
            return service.drainingWithoutFallback(selectorName, payload, namespaceId);
        }
        if (EventType.NOT_READY.equals(eventType)) {
            return service.notReadyWithoutFallback(selectorName, payload, namespaceId);
        }
        if (EventType.READY.equals(eventType)) {
            return service.readyWithoutFallback(selectorName, payload, namespaceId);
        }
        return service.registerURIWithoutFallback(selectorName, payload, namespaceId);
    }

    // locks the target's selector row first, then re-reads the target row for update
    private RegistrationFencingTargetDO lockTargetWithSelector(final String targetId) {
        // The first, unlocked read only supplies the selector id and yields null when the target
        // does not exist; the locked re-read returns the current row.
        RegistrationFencingTargetDO lookup = targetMapper.selectById(targetId);
        if (Objects.isNull(lookup)) {
            return null;
        }
        selectorMapper.selectByIdForUpdate(lookup.getSelectorId());
        return targetMapper.selectByIdForUpdate(targetId);
    }

    /**
     * The Gson round trip makes a deep copy, so the caller's payload object is never modified
     * while host and protocol are rewritten.
     */
    private URIRegisterDTO canonicalPayload(final URIRegisterDTO payload) {
        try {
            URIRegisterDTO copy = GsonUtils.getInstance().fromJson(
                    GsonUtils.getInstance().toJson(payload), URIRegisterDTO.class);
            copy.setHost(RegistrationFencingAddress.canonicalHost(copy.getHost()));
            copy.setProtocol(RegistrationFencingAddress.canonicalProtocol(copy.getProtocol()));
            return copy;
        } catch (IllegalArgumentException exception) {
            throw new RegistrationFencingException("SOURCE_CONFLICT", exception.getMessage());
        }
    }

    /**
     * Lenient form used while matching upstreams in createTarget: an unparsable endpoint is
     * returned unchanged instead of failing the request.
     */
    private String canonicalEndpoint(final String endpoint) {
        try {
            return RegistrationFencingAddress.canonicalEndpoint(endpoint);
        } catch (IllegalArgumentException exception) {
            return endpoint;
        }
    }

    /**
     * Same lenient fallback for protocols stored on existing upstreams.
     */
    private String canonicalProtocol(final String protocol) {
        try {
            return RegistrationFencingAddress.canonicalProtocol(protocol);
        } catch (IllegalArgumentException exception) {
            return protocol;
        }
    }

    /**
     * Re-reads the selector; a selector gone by now throws SOURCE_CONFLICT instead of returning
     * null.
     */
    private String selectorName(final String selectorId) {
        SelectorDO selector = selectorMapper.selectById(selectorId);
        if (Objects.isNull(selector)) {
            throw new RegistrationFencingException("SOURCE_CONFLICT", "selector does not exist");
        }
        return selector.getSelectorName();
    }

    private String payloadServiceName(final URIRegisterDTO payload) {
        if (StringUtils.isBlank(payload.getContextPath()) && StringUtils.isBlank(payload.getAppName())) {
            return null;
        }
        return ContextPathUtils.buildContextPath(payload.getContextPath(), payload.getAppName());
    }

    /**
     * Yields null when the plugin row is missing or no service's adapted rpcType equals the plugin
     * name; with several matches the first in map iteration order wins.
     */
    private FencedRegisterService findRegisterService(final RegistrationFencingTargetDO target) {
        PluginDO plugin = pluginMapper.selectById(target.getPluginId());
        if (Objects.isNull(plugin)) {
            return null;
        }
        return registerServices.values().stream()
                .filter(service -> Objects.equals(PluginNameAdapter.rpcTypeAdapter(service.rpcType()), plugin.getName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Every grant yields a fresh generation and a random session id and clears the replay state,
     * so the previous owner's session can no longer write; the caller must persist the target.
     */
    private void grant(final RegistrationFencingTargetDO target, final String startupId, final String principalId) {
        target.setGeneration(target.getGeneration() + 1);
        target.setOwnerStartupId(startupId);
        target.setSessionId(UUID.randomUUID().toString());
        target.setLastSequence(0L);
        target.setLastPayload(null);
        target.setLastResult(null);
        target.setState(ACTIVE);
        target.setPrincipalId(principalId);
        target.setDateUpdated(new Timestamp(System.currentTimeMillis()));
    }

    private void validateTargetRequest(final RegistrationFencingProtocol.TargetRequest request) {
        if (Objects.isNull(request) || StringUtils.isBlank(request.domainId())
                || StringUtils.isBlank(request.namespaceId()) || StringUtils.isBlank(request.selectorId())
                || StringUtils.isBlank(request.protocol()) || StringUtils.isBlank(request.host())
                || Objects.isNull(request.port()) || request.port() < 1 || request.port() > 65535
                || StringUtils.isBlank(request.principalId())) {
            throw new RegistrationFencingException("INVALID_REQUEST", "invalid target request");
        }
    }

    /**
     * Thrown rather than returned, so a disabled feature surfaces as an exception from every
     * public method.
     */
    private void requireEnabled() {
        if (!properties.isEnabled()) {
            throw new RegistrationFencingException("FENCING_NOT_ENABLED", "fencing is not enabled");
        }
    }

    private boolean validOperation(final String operation) {
        return "REGISTER".equals(operation) || "UPDATE".equals(operation)
                || "HEARTBEAT".equals(operation) || "OFFLINE".equals(operation);
    }

    /**
     * The round-trip comparison accepts only the canonical lowercase form; an uppercase UUID or a
     * short form such as 1-1-1-1-1 parses but prints differently and is rejected.
     */
    private boolean isUuid(final String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // parses a non-negative decimal without leading zeros
    private long decimal(final String value) {
        // Examples: "0" gives 0 and "12" gives 12, while "012", "-1", a blank string and values
        // beyond the long range are rejected with INVALID_REQUEST.
        if (StringUtils.isBlank(value) || value.length() > 1 && value.startsWith("0")) {
            throw new RegistrationFencingException("INVALID_REQUEST", "invalid decimal value");
        }
        try {
            long parsed = Long.parseLong(value);
            if (parsed < 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException ex) {
            throw new RegistrationFencingException("INVALID_REQUEST", "invalid decimal value");
        }
    }

    private String nullToEmpty(final String value) {
        return StringUtils.defaultString(value);
    }

    /**
     * The generation is sent as a decimal string.
     */
    private RegistrationFencingProtocol.TargetData toTargetData(final RegistrationFencingTargetDO target) {
        return new RegistrationFencingProtocol.TargetData(
                target.getId(), target.getDomainId(), target.getNamespaceId(), target.getSelectorId(),
                target.getProtocol(), target.getHost(), target.getPort(), String.valueOf(target.getGeneration()),
                target.getState());
    }

    /**
     * A null lastSequence is reported as "0".
     */
    private RegistrationFencingProtocol.SessionData toSessionData(final RegistrationFencingTargetDO target) {
        return new RegistrationFencingProtocol.SessionData(
                target.getDomainId(), target.getId(), target.getNamespaceId(), target.getSelectorId(),
                target.getSessionId(), target.getOwnerStartupId(), String.valueOf(target.getGeneration()),
                target.getState(), String.valueOf(Objects.requireNonNullElse(target.getLastSequence(), 0L)),
                target.getHost(), target.getPort(), target.getProtocol());
    }

    /**
     * Generic helper so each refusal can return a response of whatever payload type the caller
     * declares.
     */
    private <T> RegistrationFencingProtocol.Response<T> error(final String code, final String message) {
        return RegistrationFencingProtocol.Response.error(code, message);
    }
}
