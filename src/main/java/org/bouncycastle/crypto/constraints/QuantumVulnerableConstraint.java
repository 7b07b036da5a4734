package org.bouncycastle.crypto.constraints;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import org.bouncycastle.crypto.CryptoServiceConstraintsException;
import org.bouncycastle.crypto.CryptoServiceProperties;
import org.bouncycastle.crypto.CryptoServicePurpose;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.Strings;

/**
 * This class may be used for restricting quantum-vulnerable services.
 * 
 * <p>Depending on the timetabled period, some services may be only deprecated, and depending on the allowLegacyUse
 * configuration option some services may still be allowed after the disallowedAfter date, but only for purposes
 * that have limited security impacts (e.g. ANY, VERIFYING, DECRYPTION, VERIFICATION)</p>
 */
public final class QuantumVulnerableConstraint
    extends ServicesConstraint
{
    /**
     * NIST date for starting deprecation of quantum-vulnerable services -- after 2030.
     */
    public static final Date NIST_DEPRECATED_AFTER;

    static
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time-of-day and millisecond fields, so the cutoff is exactly midnight
        // UTC rather than carrying over the current time.
        calendar.clear();
        // "After 2030" means from 2031-01-01 00:00 UTC on; check() uses before(), so that instant
        // itself already counts as deprecated.
        calendar.set(2031, Calendar.JANUARY, 1);

        NIST_DEPRECATED_AFTER = calendar.getTime();
    }

    /**
     * NIST date for disallowing quantum-vulnerable services -- after 2035.
     */
    public static final Date NIST_DISALLOWED_AFTER;

    static
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2036, Calendar.JANUARY, 1);

        NIST_DISALLOWED_AFTER = calendar.getTime();
    }

    /**
     * Date for immediate deprecation or disallowal
     */
    public static final Date ALWAYS = new Date(0L);

    /**
     * Date for never deprecation or disallowal
     */
    public static final Date NEVER = new Date(Long.MAX_VALUE);

    public final Date deprecatedAfter;
    public final Date disallowedAfter;
    public final boolean allowLegacyUse;
    public final boolean timetabled;

    public QuantumVulnerableConstraint(Date deprecatedAfter, Date disallowedAfter, boolean allowLegacyUse, Set exceptions, boolean timetabled)
    {
        super(exceptions);

        if (deprecatedAfter == null || disallowedAfter == null)
        {
            throw new NullPointerException("dates cannot be null");
        }
        // Equal dates are accepted; the deprecated-only phase then has zero length, as in the
        // "legacy" and "reject" policies.
        if (disallowedAfter.before(deprecatedAfter))
        {
            throw new IllegalArgumentException("disallowedAfter cannot precede deprecatedAfter");
        }

        // Date is mutable, so copies keep later changes by the caller from moving the cutoffs.
        this.deprecatedAfter = new Date(deprecatedAfter.getTime());
        this.disallowedAfter = new Date(disallowedAfter.getTime());
        this.allowLegacyUse = allowLegacyUse;
        this.timetabled = timetabled;
    }

    /**
     * Returns the quantum-vulnerable constraint based on the parameter.
     *
     * @param policy possible values are (case insensitive): <ul>
     *        <li>"nist" use NIST timetable for deprecating and disallowing non post-quantum ready services (like most
     *        of classical ciphers and signatures). Disallowed older services may still be used for less restrictive
     *        purposes (VERIFYING, DECRYPTION, VERIFICATION)</li>
     *        <li>"log" only log the usage of quantum-vulnerable services</li>
     *        <li>"legacy" log and allow legacy use of quantum-vulnerable services</li>
     *        <li>"reject" reject all classical quantum-vulnerable algorithms</li>
     *        <li>"none" no constraint</li>
     *
     * @return QuantumVulnerableConstraint based on policy or NULL for "none" policy
     */
    public static QuantumVulnerableConstraint forPolicy(String policy)
    {
        // A null policy throws NullPointerException here; matching ignores case and surrounding
        // whitespace.
        String p = policy.trim();
        p = Strings.toLowerCase(p);

        if (p.equals("nist"))
        {
            return new QuantumVulnerableConstraint(NIST_DEPRECATED_AFTER, NIST_DISALLOWED_AFTER, true, Collections.EMPTY_SET, true);
        }
        if (p.equals("log"))
        {
            // Deprecated from the epoch but never disallowed, so every use is logged and none is
            // rejected.
            return new QuantumVulnerableConstraint(ALWAYS, NEVER, true, Collections.EMPTY_SET, false);
        }
        else if (p.equals("legacy"))
        {
            // deprecated and disallowed from known past. Legacy use is always allowed
            return new QuantumVulnerableConstraint(ALWAYS, ALWAYS, true, Collections.EMPTY_SET, false);
        }
        else if (p.equals("reject"))
        {
            // deprecated and disallowed from known past. Legacy use is not allowed.
            return new QuantumVulnerableConstraint(ALWAYS, ALWAYS, false, Collections.EMPTY_SET, false);
        }
        else if (p.equals("none"))
        {
            // Callers must treat null as "no constraint".
            return null;
        }
        throw new IllegalArgumentException("unknown quantum-vulnerable policy: " + policy);
    }

    public void check(CryptoServiceProperties constraintData)
    {
        Object service = constraintData.getParams();
        // Check by class
        if (!(service instanceof DSAParameters)
            && !(service instanceof DHParameters)
            && !(service instanceof ECPrivateKeyParameters)
            && !(service instanceof ECDomainParameters))
        {
            // Check by name
            String serviceName = constraintData.getServiceName();
            // Parameters of the four classes above are always checked; any other service is
            // checked only when its name is in the quantum-vulnerable set.
            if (serviceName == null
                || !ConstraintUtils.QUANTUM_VULNERABLE_SERVICES.contains(Strings.toUpperCase(serviceName)))
            {
                return;
            }
        }

        String serviceName = constraintData.getServiceName();
        // Names are uppercased before lookup, so entries in the exceptions set must be uppercase
        // to match.
        if (!exceptions.isEmpty() && exceptions.contains(Strings.toUpperCase(serviceName)))
        {
            return;
        }

        // The clock is read on every call, so one instance moves from allowed to logged to
        // rejected as time passes.
        Date now = new Date();
        // deprecated
        if (now.before(deprecatedAfter))
        {
            return; // usage is allowed but we should see if we can migrate to some more secure service
        }
        // disallowed
        if (now.before(disallowedAfter))
        {
            // deprecated usage is still allowed, but it is logged
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info("usage of deprecated quantum-vulnerable service " + constraintData.getServiceName() + " for " + constraintData.getPurpose());
            }
            return;
        }

        // Only reached once disallowedAfter has passed; without allowLegacyUse every purpose is
        // rejected.
        CryptoServicePurpose purpose = constraintData.getPurpose();
        // check for allowed purpose for disallowed services
        if (allowLegacyUse &&
            (purpose == CryptoServicePurpose.ANY
            || purpose == CryptoServicePurpose.VERIFYING
            || purpose == CryptoServicePurpose.DECRYPTION
            || purpose == CryptoServicePurpose.VERIFICATION)
           )
        {
            if (LOG.isLoggable(Level.INFO))
            {
                LOG.info("legacy use of disallowed quantum-vulnerable service " + constraintData.getServiceName() + " for " + purpose);
            }
            return;
        }

        // The cutoff date is shown only for timetabled constraints, since the other policies use
        // the epoch.
        throw new CryptoServiceConstraintsException("quantum-vulnerable service " + constraintData.getServiceName()
            + " is disallowed for " + purpose + (timetabled ? " after " + disallowedAfter : ""));
    }
}
