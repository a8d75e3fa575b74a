/*
 * Stand-in for the Windows certificate store (the operating system's, with its devices), which only
 * Windows has: the provider "SunMSCAPI" with the KeyStore "Windows-MY". load(null) opens the PKCS#12
 * file named by the setting windows.store (default target/windows-my.p12, which standin.CaServer
 * issues); like the real store it asks no password, so getKey(alias, null) gives the key.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WindowsStore extends Provider {

    /** The password of the store file, which only the stand-ins know. */
    static final char[] PASSWORD = "changeit".toCharArray();

    public WindowsStore() {
        super("SunMSCAPI", 1.0, "Windows certificate store stand-in");
        put("KeyStore.Windows-MY", My.class.getName());
    }

    static String file() {
        return System.getProperty("windows.store", "target/windows-my.p12");
    }

    public static final class My extends KeyStoreSpi {

        private final Map<String, Certificate[]> chains = new LinkedHashMap<>();
        private final Map<String, Key> keys = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream in = new FileInputStream(file())) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(in, PASSWORD);
                for (String alias : Collections.list(store.aliases())) {
                    chains.put(alias, store.getCertificateChain(alias));
                    keys.put(alias, store.getKey(alias, PASSWORD));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(chains.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return chains.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return chains.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate[]> entry : chains.entrySet()) {
                if (entry.getValue()[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        // The applet only reads the store.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Unlike the SunMSCAPI Windows-MY store, which can add and delete key entries in the
            // Windows store, these changes all throw UnsupportedOperationException here.
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }
    }
}
