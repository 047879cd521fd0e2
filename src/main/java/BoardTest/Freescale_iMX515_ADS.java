package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;

/**
 * All tests share one static api object, so target state such as the halted core or a loaded image
 * can carry over from one test to the next. The tests run in name order, not the order they are
 * written here, so ConnectToTarget connects to and halts the target before the others use it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Freescale_iMX515_ADS {

	// Store MacraigorApiJni api object for test case methods. (no instance variables mode)
	static MacraigorApi MacraigorApiJni;
	// long literal, so the address is not sign-extended
	final static long RAM_START = 0xa0000000L;
	/**
	 * 4 * 1024 is 4096 bytes, tested by RAMTest in 4-byte accesses starting at RAM_START.
	 */
	final static int RAM_SIZE = 4 * 1024;

	final static String MACRAIGOR_JTAG_DEVICE = "UsbWiggler";
	final static String USB_PORT = "USB0";
	final static int JTAG_SPEED = 2;

	/*
	 * This is main function is used to launch the type of unit testing we want
	 * can be removed and used as a normal junit test case
	 */
	public static void main(String[] args) 
	{
	      // This runs every test in this class through the console runner.
	      JUnitCore.main(Freescale_iMX515_ADS.class.getName());
	}

	/*
	 * this executes once. When this function fails, no other test cases with in
	 * this class with execute this setup procedure is used to
	 * initialize/instantiate the objects for all of the tests in this class
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception 
	{
		//create one instance of the wrapper shared by all tests
		MacraigorApiJni =  new MacraigorApi();
	}

	/*
	 * This executes once. When this function fails, no other test cases with
	 * in this class with execute this function is used to clean up any objects
	 * or any other function instantiated/created in the setUpBeforeClass
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception 
	{
		// The target session ends once, after every test in the class has run.
		MacraigorApiJni.TerminateTarget();

	}

	/*
	 * This is very time & system dependent because it asks for a specific
	 * device
	 */
	@Test
	public void ScanChainAnalysis() 
	{
		final int EXPECTED_JTAG_ID = 0x1ba00477;
		final int EXPECTED_CHIP_COUNT = 3;
		final int EXPECTED_IR_LENGTH = 13;
		boolean result;

        result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,USB_PORT,"");
        assertTrue("Set Connection " + MacraigorApiJni.ErrorText(),result);

        result = MacraigorApiJni.AnalyzeJtagScanChain(JTAG_SPEED);
		assertTrue("Analyze scan chain " + MacraigorApiJni.ErrorText(),result);
		// A count other than 3 means the board or cable setup differs, so the per-chip checks
		// below would be meaningless.
		assertThat("Number of chips found on scan chain", MacraigorApiJni.JtagScanChainDeviceCount(), is(EXPECTED_CHIP_COUNT));

		// Here, java looks at the four bytes of the int value as a signed value
		assertThat("JTAG Chip ID",MacraigorApiJni.JtagScanChainJtagID(0),is(EXPECTED_JTAG_ID));
		// Here, java looks at the four bytes of the int as an unsigned value
		assertThat("JTAG Chip ID",UnsignedNumber.IntToHexString(MacraigorApiJni.JtagScanChainJtagID(0)),is(UnsignedNumber.IntToHexString(EXPECTED_JTAG_ID)));

		// The IR length is the total over the whole chain, so it depends on every device found.
		assertThat("IR length",MacraigorApiJni.JtagScanChainIRLength(), is(EXPECTED_IR_LENGTH));

	}

	
	//Connect to the target, the general reset is asserted here
	@Test
	public void ConnectToTarget() 
	{
		int IR_LENGTH = 4;		
	    String [] CPU_LIST;
	    CPU_LIST = new String[]{"iMX51x","UNKNOWN","iMX_SJC"};
		int processor = 0;
		final int FOUR_BIT_BYPASS_CMD = 0xf;
		final int CORTEXA8_IDCODE = 0x412fc085;
		boolean result;

        // This test opens its own connection, so it does not depend on ScanChainAnalysis having
        // run first.
        result = MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE,USB_PORT,"");
        assertTrue("Set Connection " + MacraigorApiJni.ErrorText(),result);

        // The CPU list tells the interface which cores to expect on the chain.
        result = MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST);
        assertTrue("InitializeTarget " + MacraigorApiJni.ErrorText(), result);

	    // IR_LENGTH is 4, so the all-ones value 0xf fits the 4-bit instruction register. In JTAG, an
	    // all-ones instruction selects BYPASS.
	    result = MacraigorApiJni.SetJtagDeviceInfo(0x1, IR_LENGTH, FOUR_BIT_BYPASS_CMD, 1);
		assertTrue("SetJtagDeviceInfo[3] " + MacraigorApiJni.ErrorText(), result);

		// Device 0 is the processor that all later register and memory calls address.
		result = MacraigorApiJni.SetActiveDevice(processor);
		assertTrue("SetActiveDevice " + MacraigorApiJni.ErrorText(), result);

		// Reset and Stop the chip
		assertTrue("ResetTarget ", MacraigorApiJni.ResetHaltTarget());
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

        // Make sure the JTAG communication is working
		assertThat("Verify connection",MacraigorApiJni.StatusText() , is("Stopped"));
		assertThat("Verify connection", MacraigorApiJni.StatusText() , is(not("Running")));

		long [] idcode= new long [1];
		result = MacraigorApiJni.ReadRegister("idcode",idcode);
		assertTrue("ReadIDcodeRegister " + MacraigorApiJni.ErrorText(), result);
		// cast is needed to show up correctly on the output pane
		assertThat("Invalid CPU ID: 0x"+UnsignedNumber.LongToHexString(idcode[0]), (int)idcode[0], is(CORTEXA8_IDCODE));

	}

	/*
	 * This is used to setup the memory controller, the peripheral clocks, and
	 * the other clocks on the chip
	 */
	@Test
	public void SetupTarget() 
	{
		boolean result;

		// The core is reset and halted first, because the control register and memory writes below
		// need a stopped core.
		assertTrue("ResetTarget ", MacraigorApiJni.ResetHaltTarget());
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

		long[] control_register_value = {0x50078};

		result = MacraigorApiJni.WriteRegister("control", control_register_value);
		assertTrue("Write Control Register " + MacraigorApiJni.ErrorText(), result);

		int[] int_mm_register_value = {0xAABBCCDD};
		// Word, halfword and byte writes each hit the target with a different access width. Two of
		// them use the same address.
		result = MacraigorApiJni.WriteMemory( RAM_START,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), false, int_mm_register_value);
		assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);

		short[] short_mm_register_value = {0x1122};
		result = MacraigorApiJni.WriteMemory( 0x40200000L,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), false, short_mm_register_value);
		assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);

		// The cast is needed because 0xde is above 127 and does not fit a signed byte literal.
		byte[] byte_mm_register_value = {(byte)0xde};
		result = MacraigorApiJni.WriteMemory( RAM_START,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), false, byte_mm_register_value);
		assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), result);

	}

	//verify we can read/write the CPU registers
	@Test
	public void CpuRegistersTest() 
	{
		boolean result;
		// All three arrays are sized from the register count read here. The check loop below reads
		// the count again, so it must not change during the test.
		String [] gp_register_names = new String [MacraigorApiJni.GeneralPurposeRegisterListCount()];
		long[] register_list_expected = new long [gp_register_names.length];
		long[] register_actual = new long [gp_register_names.length];	
		int i;

		MacraigorApiJni.GetStatus();
		assertThat("CPU in CPU Register Test", MacraigorApiJni.StatusText(), is( "Stopped"));

		for (i=0;i<gp_register_names.length;i++)
		{
			gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList (i);
			register_list_expected[i] = i;
		}
		// Register 0 gets a distinctive pattern and every other register gets its own index. This
		// way a swapped or stuck register shows up as a wrong value.
		register_list_expected[0]=0xdeadbeefL;

		// The write starts at the first general purpose register name and passes the whole array,
		// so every register in the list is written in one call.
		result = MacraigorApiJni.WriteRegister(gp_register_names[0],register_list_expected);
		assertTrue("CPU Register Test, Write Registers " + MacraigorApiJni.ErrorText(),result);

		result = MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual);
		assertTrue("CPU Register Test, Read Registers " + MacraigorApiJni.ErrorText(),result);

		assertArrayEquals("CPU Register Test, Compare Register Values",register_list_expected,register_actual);
		assertThat("CPU Register Test, Compare Register Values",register_actual,is(register_list_expected));


		// we need this for loop to see which of the registers does not match
		for (i=0;i<MacraigorApiJni.GeneralPurposeRegisterListCount();i++)
		{
			assertEquals("CPU Register Test : "+gp_register_names[i], UnsignedNumber.LongToHexString(register_list_expected[i]),
						 UnsignedNumber.LongToHexString(register_actual[i]));
		}

	}

	//A basic ram test
	@Test
	public void WriteThenReadMemory() 
	{
		byte[] write_array = new byte[100];
		byte[] read_array = new byte[100];
		int i;
		boolean result;
		long ram_bank0 = RAM_START;

		MacraigorApiJni.GetStatus();
		assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(), is( "Stopped"));

		//initialize the array
		for (i=0;i<write_array.length;i++)  write_array[i]= (byte) i;

		result = MacraigorApiJni.WriteMemory( ram_bank0,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), true, write_array);
		assertTrue("Write Memory " + MacraigorApiJni.ErrorText(), result);
		result = MacraigorApiJni.ReadMemory( ram_bank0,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), read_array);
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
		assertArrayEquals("RAM Test",write_array,read_array);
		assertThat("RAM Test",read_array,is(write_array));

		for (i=0;i<read_array.length;i++)
		{
			// ZeroFill is shared static formatting state. It is switched on only for this
			// comparison and switched back off, so other hex output is not padded.
			UnsignedNumber.ZeroFill(true);  //make all 8 bits print
			assertThat("RAM Test at "+UnsignedNumber.LongToHexString(ram_bank0+i), UnsignedNumber.ByteToHexString(read_array[i]),
					   is(UnsignedNumber.ByteToHexString(write_array[i])));
			UnsignedNumber.ZeroFill(false);
		}
	}

	@Test
	public void RAMTest() 
	{
		MacraigorApiJni.GetStatus();
		assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

		// The third argument 4 is the access width used by the RAM test.
		boolean result = MacraigorApiJni.RAMTest(RAM_START,
                MacraigorApiJni.DecodeAddressSpace("VIRTUAL"), 4, RAM_SIZE);
		assertTrue("RamTest " + MacraigorApiJni.ErrorText() , result);
	}

	/**
	 * The timeout is 130000 ms, which is 130 seconds. It covers the download and both polling
	 * loops.
	 */
	@Test(timeout=130000)
	public void RunProgram()
	{
		int space = MacraigorApiJni.DecodeAddressSpace("VIRTUAL");
		long[] CurrentAddress = new long [1];
		long[] TestRegister = new long[1];
		int[] BreakPointNumber = new int[1];
		boolean[] SWBreakPoint = new boolean[1];
		
		final String LOAD_IMAGE_FILENAME = "test.elf";
		final long BREAK_AT_MAIN_ADDRESS = 0xa000008cL;	 //main
		final long BREAK_AT_EXIT_ADDRESS = 0xa00001c4L; //exit
		final long VARIABLE_ADDRESS =      0xa0000210L;
		
		boolean result;
		
		MacraigorApiJni.GetStatus();
		assertThat("Start of Run Program, Get Status", MacraigorApiJni.StatusText(), is( "Stopped"));

		result = MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME,space,4);
		assertTrue("Download " + MacraigorApiJni.ErrorText(),result);

		long StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
		// A start address of -1 marks an image whose entry point could not be found.
		assertThat("Start Address for Run Program", StartAddress, is(not(-1L)));
		
		assertTrue("Setting Breakpoint ", MacraigorApiJni.SetSoftwareBreakpoint(4,space,BREAK_AT_MAIN_ADDRESS));
		assertTrue("Set Hardware breakpoint",MacraigorApiJni.SetHardwareBreakpoint(0,BREAK_AT_EXIT_ADDRESS));

		result = MacraigorApiJni.RunTargetFromAddress(StartAddress);
		assertTrue("Run from start address " + MacraigorApiJni.ErrorText(), result);
		
		// The poll is bounded to 1000 status reads, so a target that never stops cannot hang the
		// loop. The timeout above covers the rest.
		int i=1000;
		do
		{
			// a little time for the processor to reach the breakpoint
			{   MacraigorApiJni.GetStatus();  i--; }
			
		} while ((!MacraigorApiJni.StatusText().equals("Stopped")) && (i>0));
		assertThat("Program RUN test never stopped ...",MacraigorApiJni.StatusText(),is("Stopped"));
		
		//now that we have stopped lets verify the stopped memory address and the flag
		MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress);
		// The stop address is printed so a wrong breakpoint can be seen even when the next
		// assertion fails.
		System.out.print("Processor stopped at Main : 0x" + UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
		assertTrue("Program RUN missed software breakpoint at "+UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS),
				MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0],BreakPointNumber,SWBreakPoint));
		// Number 4 must match the id given to SetSoftwareBreakpoint above and later passed to
		// ClearSoftwareBreakpoint. Change all three together.
		assertTrue("Program RUN Did not hit proper breakpoint",(SWBreakPoint[0] == true) && (BreakPointNumber[0]==4));

		MacraigorApiJni.ReadRegister("R1",TestRegister);
		assertThat("Program RUN register test",TestRegister[0], is(0L));
		
		int[] memory_value;
		memory_value= new int[1];
		result = MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS, space,memory_value);		
		assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
		assertThat("variable test", memory_value[0],is(0));		
		// The main breakpoint is cleared before stepping and resuming, so execution can continue
		// on to the exit breakpoint.
		MacraigorApiJni.ClearSoftwareBreakpoint(4);
	
		long [] pc_cause_registers;
		pc_cause_registers = new long [2];
		assertTrue("Single Step ", MacraigorApiJni.SingleStep(1, pc_cause_registers));
		// One step should move the PC exactly 4 bytes past the breakpoint, which is one 32-bit ARM
		// instruction. A larger move means more than one opcode ran.
		assertThat("Single Step stepped more than one opcode",pc_cause_registers[0],is(CurrentAddress[0]+4));

		result = MacraigorApiJni.RunTargetFromPC();
		assertTrue("RunFromPC " + MacraigorApiJni.ErrorText(), result);
		
		i=1000;
		do
		{
			// a little time for the processor to reach the breakpoint
			{   MacraigorApiJni.GetStatus();  i--; }
			
		} while ((!MacraigorApiJni.StatusText().equals("Stopped")) && (i>0));
		assertThat("Program RUN test never stopped ...",MacraigorApiJni.StatusText(),is("Stopped"));

		//now that we have stopped lets verify the stopped memory address and the flag
		MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(),CurrentAddress);
		assertTrue("Program RUN missed software breakpoint at "+UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS),
				MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0],BreakPointNumber,SWBreakPoint));
		//the exit breakpoint is hardware breakpoint 0, so the software flag must be false
		assertTrue("Program RUN Did not hit proper breakpoint",(!SWBreakPoint[0]) && ((BreakPointNumber[0]==0)));

		System.out.print("Processor stopped at Exit : 0x" + UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
				
		// Hardware breakpoint 0 is released so that later runs start with it free.
		MacraigorApiJni.ClearHardwareBreakpoint(0);
		
	}

}
