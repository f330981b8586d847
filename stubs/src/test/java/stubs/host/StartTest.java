package stubs.host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example: the sample system booted, reported, and its request answered.
 */
class StartTest {

    @TempDir
    Path tmp;

    @Test
    void sampleBootsReportsAndAnswersItsRequest() throws Exception {
        HostSystem system = Start.boot(new File("sample"), new ConsoleLog(null, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true);
        Start.report(system, print);
        Start.printEngines(system, print);
        Start.sendRequest(new File("sample/request.xml"), print);
        String printed = out.toString();

        assertTrue(printed.contains("Deployment sample/client/1.0/eoa-component deployed"), printed);
        assertTrue(printed.contains("urn:sample:quotes#eoa.engine(QuoteEngine) deployed, runtime provider deployed"));
        assertFalse(printed.contains("failed") || printed.contains("undeployed") || printed.contains("not deployed"));
        assertTrue(printed.contains("      endpoint QuoteEndpoint vm://QuoteService/QuoteEndpoint"));
        assertTrue(printed.contains("<q:symbol>ACME</q:symbol><q:price>12.50</q:price>"), printed);
    }

    @Test
    void unknownSymbolIsAnsweredWithBusinessFault() throws Exception {
        Start.boot(new File("sample"), new ConsoleLog(null, false));
        Path request = tmp.resolve("request.xml");
        Files.writeString(request, Files.readString(Path.of("sample/request.xml")).replace("ACME", "NONE"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start.sendRequest(request.toFile(), new PrintStream(out, true));
        assertTrue(out.toString().contains("Fault Fault {urn:sample:quotes}UnknownSymbol answered request"), out.toString());
    }
}
