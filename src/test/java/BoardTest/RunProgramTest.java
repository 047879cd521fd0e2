package BoardTest;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertThat;

import org.junit.Test;

import MacraigorApiPkg.MacraigorApi;

/**
 * RunProgram with a target that does not stop at a breakpoint must give up polling and fail as
 * never stopped.
 */
public class RunProgramTest {

	// Connects as ConnectToTarget does, runs RunProgram on api and gives its failure message
	static String RunProgramFailure(MacraigorApi api)
	{
		// This is a static field, so the api stays set for any later Freescale_iMX515_ADS.
		Freescale_iMX515_ADS.MacraigorApiJni = api;
		Freescale_iMX515_ADS boardTests = new Freescale_iMX515_ADS();
		boardTests.ConnectToTarget();
		try
		{
			boardTests.RunProgram();
		}
		catch (AssertionError failure)
		{
			return failure.getMessage();
		}
		// This text fails the startsWith checks, so a RunProgram that passes fails the test.
		return "RunProgram passed";
	}

	@Test
	public void TargetThatNeverStops()
	{
		// The core never stops after the first run
		assertThat(RunProgramFailure(new MacraigorApi()
		{
			// Reports success and never stops the core.
			public boolean GetStatus()
			{
				return true;
			}
		}), startsWith("Program RUN test never stopped"));
		// The exit breakpoint is lost, so the core stops at main and never after the second run
		assertThat(RunProgramFailure(new MacraigorApi()
		{
			public boolean SetHardwareBreakpoint(int number, long address)
			{
				return true;
			}
		}), startsWith("Program RUN test never stopped"));
	}
}
