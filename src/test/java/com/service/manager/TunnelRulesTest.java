/*
 * Checks three parts of the tunnel layer without the UI. First, NetworkSpace's split of an
 * included range around excluded networks. Second, SSHManager connecting and logging in through
 * SSHProxyManager with four configs, and failing behind a proxy that refuses. Third, VpnStatus's
 * active-state and log-buffer rules.
 */
package com.service.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VpnStatus;
import com.service.manager.tunnel.vpn.CIDRIP;
import com.service.manager.tunnel.vpn.NetworkSpace;
import com.velsalor.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {

    @Test
    public void positiveListCutsExcludedNetworksAndKeepsIncludedHosts() {
        NetworkSpace space = new NetworkSpace();
        // Starts from the whole IPv4 space, cuts three networks out, then puts one host back
        // inside a cut network.
        space.addIP(new CIDRIP("0.0.0.0", 0), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), false);
        space.addIP(new CIDRIP("26.26.26.0", 24), false);
        space.addIP(new CIDRIP("203.0.113.9", 32), false);
        space.addIP(new CIDRIP("10.1.2.3", 32), true);
        List<String> blocks = new ArrayList<>();
        for (NetworkSpace.IpAddress block : space.getPositiveIPList()) blocks.add(block.toString());
        assertTrue(blocks.toString(), blocks.contains("0.0.0.0/5"));
        assertTrue(blocks.toString(), blocks.contains("10.1.2.3/32"));
        assertTrue(blocks.toString(), blocks.contains("64.0.0.0/2"));
        NetworkSpace.IpAddress excluded = new NetworkSpace.IpAddress(new CIDRIP("10.0.0.0", 8), true);
        NetworkSpace.IpAddress server = new NetworkSpace.IpAddress(new CIDRIP("203.0.113.9", 32), true);
        for (NetworkSpace.IpAddress block : space.getPositiveIPList()) {
            assertFalse(block.toString(), server.containsNet(block) || block.containsNet(server));
            assertFalse(block.toString(), block.containsNet(excluded));
        }
        // 2^32 addresses less 2^24, 2^8 and one, plus the included host
        long total = 0;
        for (NetworkSpace.IpAddress block : space.getPositiveIPList()) total += 1L << (32 - block.networkMask);
        // 2^32 - 2^24 - 256 - 1 + 1 = 4278189824, and the block sizes 2^(32-mask) must add up to
        // exactly that, so no block overlaps another.
        assertEquals((1L << 32) - (1L << 24) - 256 - 1 + 1, total);
    }

    @Test
    public void eachModeOpensItsSocketAndAuthenticates() throws Exception {
        Device.boot();
        Device.login();
        // Configs 11 to 14, each with its own payload, SNI and mode, must all reach the local SSH
        // server and log in.
        for (int id : new int[]{11, 12, 13, 14}) {
            Config config = ConfigHelper.getConfigById(id);
            SSHManager ssh = new SSHManager("127.0.0.1", config.getServer_port(), "127.0.0.1", config.getProxy_port(), "alice", "alice-pass");
            ssh.createConnection();
            ssh.addProxy(new SSHProxyManager(ssh, config.getPayload(), config.getSni(), config.getConfig_mode()));
            assertTrue(config.getName(), ssh.connect());
            assertTrue(config.getName(), ssh.authenticate());
            ssh.close();
        }
        SSHManager refused = new SSHManager("127.0.0.1", 2222, "127.0.0.1", 2443, "alice", "alice-pass");
        refused.createConnection();
        // a proxy that does not answer 200 fails the connect
        refused.addProxy(new SSHProxyManager(refused, "GET / HTTP/1.1[crlf][crlf]", "", Config.SSH_PROXY));
        // Overwrites the proxy port after construction, so connect uses 443 instead of the 2443
        // passed in.
        refused.proxy_port = 443;
        assertFalse(refused.connect());
    }

    @Test
    public void stateRulesAndLogLevels() {
        // CONNECTING counts as active; DISCONNECTED does not.
        VpnStatus.updateStateString("CONNECTING", "");
        assertTrue(VpnStatus.isVPNActive());
        VpnStatus.updateStateString("DISCONNECTED", "");
        assertFalse(VpnStatus.isVPNActive());
        VpnStatus.clearLog();
        VpnStatus.logError("e");
        VpnStatus.logDebug("d");
        VpnStatus.logInfo("i");
        // The debug entry is kept in the buffer too, so there are three entries.
        assertEquals(3, VpnStatus.getlogbuffer().length);
        // Entries stay in logging order. The error's level number is at most INFO's, while the
        // debug entry's is above it.
        assertTrue(VpnStatus.getlogbuffer()[0].getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt());
        assertFalse(VpnStatus.getlogbuffer()[1].getLogLevel().getInt() <= VpnStatus.LogLevel.INFO.getInt());
        VpnStatus.clearLog();
        assertEquals(0, VpnStatus.getlogbuffer().length);
    }
}
