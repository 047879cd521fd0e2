package BoardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.junit.runner.notification.Failure;

/**
 * Reads one run of the whole board test class, made as main makes it, and fails for each board
 * test that failed in that run, or when not all of them ran.
 */
@RunWith(Parameterized.class)
public class Freescale_iMX515_ADSTest {

	/**
	 * Runs the board tests once, when this class loads, and every parameter reads that same
	 * result.
	 */
	static final Result RUN = JUnitCore.runClasses(Freescale_iMX515_ADS.class);

	@Parameters(name = "{0}")
	public static List<String> BoardTests()
	{
		return Arrays.asList("ScanChainAnalysis", "ConnectToTarget", "SetupTarget", "CpuRegistersTest",
				"WriteThenReadMemory", "RAMTest", "RunProgram");
	}

	final String boardTest;

	public Freescale_iMX515_ADSTest(String boardTest)
	{
		this.boardTest = boardTest;
	}

	@Test
	public void BoardTestPasses()
	{
		// Every parameter fails when the run count differs from the length of the list.
		assertEquals("Board tests run", BoardTests().size(), RUN.getRunCount());
		for (Failure failure : RUN.getFailures())
		{
			// Failures are matched by method name, so a listed name with no such test never fails
			// here.
			if (boardTest.equals(failure.getDescription().getMethodName()))
			{
				fail(failure.getMessage());
			}
		}
	}
}
