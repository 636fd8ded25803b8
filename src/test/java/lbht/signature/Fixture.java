/*
 * Seeds the data the signing code reads, once per test: a user and an org set as the current
 * context, and the fxyz_draft parameters with every switch off. It also seeds a contract type tied
 * to its form metadata, one counterpart type, and two companies, of which only us is the signing
 * subject. As a JUnit rule a fresh instance is made for each test, and the constructor resets the
 * host first, so tests share no data. contract, caDetail and addPerson build bills from these
 * seeds. useQYS and useCA start local servers and point the parameters or environment variables at
 * them, and after stops whichever one was started.
 */
package lbht.signature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.sm4.SM4EncrypterImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.rules.ExternalResource;
import server.CAServer;
import server.QYSServer;

/**
 * The world the tests run in, seeded as the platform would: a user, an org, the app parameters
 * (online signing off), the contract type, a counterpart type and two companies (one the signing
 * subject); contracts with a PDF attachment; the QYS and CA stand-ins on 127.0.0.1 on demand.
 */
public class Fixture extends ExternalResource {
    /**
     * The QYS server is built with TOKEN and SECRET, and useQYS stores the same values encrypted,
     * so decryption in the module must give back these strings. CA_APP_ID is given to the CA
     * server and stored as CA_SYSTEM_APPID.
     */
    public static final String TOKEN = "qys-token", SECRET = "qys-secret", CA_APP_ID = "ca-app-01";

    public final DynamicObject user, org, formMeta, contractType, side, us, them;
    /**
     * Tests change this map and then pass it to Host.setAppParams again to apply the new switches.
     */
    public final Map<String, Object> params = new HashMap<>();
    public QYSServer qys;
    public CAServer ca;

    public Fixture() {
        // The reset must come before any seed; otherwise records from an earlier test would still
        // be there.
        Host.reset();
        user = Host.seed("bos_user", "number", "zhangsan", "name", "张三", "username", "zhangsan");
        org = Host.seed("bos_org", "number", "LBHT", "name", "本公司");
        // The context uses the ids the two seeds just produced, so those seeds must run first.
        Host.setContext(user.getLong("id"), org.getLong("id"));
        params.put("fxyz_is_online_sign", false);
        params.put("fxyz_is_using_qys", false);
        params.put("fxyz_is_private_server", false);
        params.put("fxyz_is_smart_seal", false);
        params.put("fxyz_is_using_qj", false);
        Host.setAppParams("fxyz_draft", params);
        formMeta = Host.seed("bos_formmeta", "number", "fxyz_contract", "name", "合同");
        // Sign sequence 1 is the default here; some tests set it to 3 and save the type before
        // opening a contract.
        contractType = Host.seed("fxyz_contracttype", "number", "fxyz_contract", "name", "采购合同",
                "fxyz_metadatacode", formMeta, "fxyz_sign_sequence", "1");
        side = Host.seed("fxyz_counterparttype", "number", "PARTY", "name", "甲方");
        // Only this company has fxyz_isthesubject true; both companies carry an author person and
        // a phone number.
        us = Host.seed("fxyz_counterparty", "number", "C001", "name", "本公司", "fxyz_type", "1",
                "fxyz_codes", "91110000000000001X", "fxyz_isthesubject", true,
                "fxyz_authorpersona", "张三", "fxyz_phone", "13800000001");
        them = Host.seed("fxyz_counterparty", "number", "C002", "name", "供应商", "fxyz_type", "1",
                "fxyz_codes", "91110000000000002Y", "fxyz_isthesubject", false,
                "fxyz_authorpersona", "李四", "fxyz_phone", "13800000002");
    }

    /** A saved draft contract with the given mechanism (null: none), both parties and one PDF. */
    public DynamicObject contract(String mechanism, boolean fromTemplate) throws Exception {
        // A contract object is made only to obtain an empty entry collection of the right type;
        // the filled collection is then passed to the seed.
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("fxyz_contract")
                .getDynamicObjectCollection("fxyz_entryentity");
        // them is added before us, so entry row 0 is the other company and row 1 is our company.
        // The tests read signer rows by these indexes.
        for (DynamicObject party : new DynamicObject[]{them, us}) {
            DynamicObject row = rows.addNew();
            row.set("fxyz_party", party);
            row.set("fxyz_side", side);
            row.set("fxyz_codes", party.getString("fxyz_codes"));
        }
        // billno comes from the host's number sequence, so every call gets a distinct bill number,
        // while fxyz_contractno is always HT-0001.
        DynamicObject contract = Host.seed("fxyz_contract", "billno", Host.nextNumber("fxyz_contract"), "org", org,
                "creator", user, "fxyz_contractno", "HT-0001", "fxyz_contractname", "办公用品采购合同",
                "fxyz_sign_mechanism", mechanism, "fxyz_entryentity", rows);
        // The PDF contains the text Party A seal, the same keyword the tests' templates and
        // schemes use. The test helper bjcaContract passes its keyword argument into this flag.
        Host.addAttachment("fxyz_contract", contract.getPkValue(), "attachmentpanel", "合同正文.pdf", Host.pdf("Party A seal"), fromTemplate);
        return contract;
    }

    /** A BJCA sign detail launched at the CA for hand signing; its documents DOC-1..3 in states 1, 3 and 2. */
    public DynamicObject caDetail(String status, Object contractId) {
        DynamicObjectCollection files = BusinessDataServiceHelper.newDynamicObject("fxyz_contract_sign_detail")
                .getDynamicObjectCollection("fxyz_entry_ca_files");
        for (int i = 1; i <= 3; i++) {
            DynamicObject row = files.addNew();
            row.set("fxyz_ca_document_fid", "DOC-" + i);
            // substring takes one character per row: i=1 gives "1", i=2 gives "3", i=3 gives "2",
            // so DOC-1, DOC-2 and DOC-3 get states 1, 3 and 2.
            row.set("fxyz_ca_doc_state", "132".substring(i - 1, i));
        }
        // The caller chooses billstatus; the system id CA-0001, sign method 2 and sign state B are
        // fixed.
        return Host.seed("fxyz_contract_sign_detail", "billno", Host.nextNumber("fxyz_contract_sign_detail"),
                "billstatus", status, "fxyz_sign_mechanism", "BJCA", "fxyz_draft_bill", "fxyz_contract",
                "fxyz_contract_fid", contractId, "fxyz_id_sys", "CA-0001", "fxyz_ca_sign_method", "2",
                "fxyz_sign_state", "B", "fxyz_entry_ca_files", files);
    }

    /** Adds a person (fxyz_type 0) as the last party of a saved contract. */
    public DynamicObject addPerson(DynamicObject contract) {
        // The person has fxyz_type 0 and no subject flag. Calling this twice seeds a second
        // counterparty with the same number C003.
        DynamicObject p = Host.seed("fxyz_counterparty", "number", "C003", "name", "王五", "fxyz_type", "0",
                "fxyz_codes", "110101199001011234");
        // The row is appended after them and us, so on a fresh contract it is row 2, and the
        // contract is saved again so the stored bill includes it.
        DynamicObject row = contract.getDynamicObjectCollection("fxyz_entryentity").addNew();
        row.set("fxyz_party", p);
        row.set("fxyz_side", side);
        row.set("fxyz_codes", p.getString("fxyz_codes"));
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return p;
    }

    /** Turns online signing on and starts the QYS stand-in; token and secret stored RSA-encrypted. */
    public void useQYS(boolean privateServer) throws Exception {
        qys = new QYSServer(TOKEN, SECRET);
        // Each call makes a new key pair. The public key is written to a temporary file as bare
        // Base64 of its X.509 encoding, with no PEM lines, and the file is deleted when the JVM
        // exits.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Path keyFile = Files.createTempFile("qys", ".key");
        keyFile.toFile().deleteOnExit();
        Files.write(keyFile, Base64.getEncoder().encode(keys.getPublic().getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypting with the private key mirrors RSAEncrypt.decryptByPublicKey. The short token
        // and secret each fit in one block, so one doFinal per value is enough.
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        params.put("fxyz_public_key_file", keyFile.toString());
        params.put("fxyz_qys_token", Base64.getEncoder().encodeToString(cipher.doFinal(TOKEN.getBytes(StandardCharsets.UTF_8))));
        params.put("fxyz_qys_secret", Base64.getEncoder().encodeToString(cipher.doFinal(SECRET.getBytes(StandardCharsets.UTF_8))));
        params.put("fxyz_qys_url", qys.getUrl());
        params.put("fxyz_qys_type", "0");
        // The three switches are set together with the QYS URL and type, and the whole map is
        // applied at once.
        params.put("fxyz_is_online_sign", true);
        params.put("fxyz_is_using_qys", true);
        params.put("fxyz_is_private_server", privateServer);
        Host.setAppParams("fxyz_draft", params);
    }

    /** Starts the CA stand-in and seeds the environment variables that point at it. */
    public void useCA() throws Exception {
        ca = new CAServer(CA_APP_ID);
        // The app id is stored SM4-encrypted with a 128-bit setting. Both URL variables point at
        // the same CA server.
        Host.seed("isc_env_variable", "number", "CA_SYSTEM_APPID",
                "value", new SM4EncrypterImpl().encrypt(CA_APP_ID, "<SM4_DECRYPT_KEY>", 128));
        Host.seed("isc_env_variable", "number", "CA_SIGN_URL", "value", ca.getUrl());
        Host.seed("isc_env_variable", "number", "CA_SYSTEM_URL", "value", ca.getUrl());
    }

    @Override
    protected void after() {
        // Each server is stopped only if its use method ran in this test; otherwise the field is
        // still null.
        if (qys != null) {
            qys.stop();
        }
        if (ca != null) {
            ca.stop();
        }
    }
}
