package MacraigorApiPkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.IntToLongFunction;
import java.util.stream.Stream;

/**
 * Plain stand-in for the Macraigor JTAG interface (a USB Wiggler) and the Freescale i.MX515 ADS
 * board behind it, which these machines lack; on a bench the real API replaces this file. It models
 * the board's JTAG chain, the Cortex-A8 core's registers and run state, and its memory. Of ARM code
 * it runs only MOV of an immediate: a run goes on in a straight line to the next breakpoint.
 */
public class MacraigorApi {

	// The board's JTAG chain, device 0 first: IDCODE and IR length of each TAP. Device 0 is the
	// Cortex-A8 debug port, device 1 the TAP the board tests call UNKNOWN, device 2 the i.MX SJC.
	final static int[][] BOARD_CHAIN = {{0x1ba00477, 4}, {0x00000001, 4}, {0x1190101d, 5}};
	// The general purpose registers in order, then the CP15 control register and the main ID
	final static List<String> REGISTER_NAMES = List.of("R0", "R1", "R2", "R3", "R4", "R5", "R6",
			"R7", "R8", "R9", "R10", "R11", "R12", "SP", "LR", "PC", "CPSR", "control", "idcode");
	final static long[] RESET_VALUES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0x1d3, 0x00c50078, 0x412fc085};
	final static int GP_REGISTER_COUNT = REGISTER_NAMES.indexOf("control");
	final static int PC = REGISTER_NAMES.indexOf("PC");
	final static int IDCODE = REGISTER_NAMES.indexOf("idcode");
	final static int VIRTUAL = 0;
	final static int PT_LOAD = 1;
	// The cause SingleStep reports for a step that completed
	final static long CAUSE_STEP = 1;
	final static long ADDRESS_MASK = 0xffffffffL;

	String errorText = "";
	int[][] chainFound = new int[0][];
	int activeDevice = 0;
	// Set by InitializeTarget: until then the core can't be reached
	boolean initialized = false;
	long[] registers = new long[REGISTER_NAMES.size()];
	boolean running = false;
	// Memory by 32-bit address; a byte never written reads 0
	HashMap<Long, Byte> memory = new HashMap<>();
	HashMap<Integer, Long> softwareBreakpoints = new HashMap<>();
	HashMap<Integer, Long> hardwareBreakpoints = new HashMap<>();

	// Opens the interface: the board is powered and halted, its registers zero, not yet initialized
	public MacraigorApi()
	{
		registers[IDCODE] = RESET_VALUES[IDCODE];
	}

	boolean Fail(String text)
	{
		errorText = text;
		return false;
	}

	public String ErrorText()
	{
		return errorText;
	}

	public boolean SetConnection(String device, String port, String options)
	{
		if (device.isEmpty() || port.isEmpty())
		{
			return Fail("No cable or port given");
		}
		return true;
	}

	// Ends the session: the target must be initialized again
	public boolean TerminateTarget()
	{
		initialized = false;
		return true;
	}

	public boolean AnalyzeJtagScanChain(int speed)
	{
		chainFound = BOARD_CHAIN.clone();
		return true;
	}

	public int JtagScanChainDeviceCount()
	{
		return chainFound.length;
	}

	public int JtagScanChainJtagID(int device)
	{
		return chainFound[device][0];
	}

	// The IR length of the whole chain read
	public int JtagScanChainIRLength()
	{
		int length = 0;
		for (int[] tap : chainFound)
		{
			length += tap[1];
		}
		return length;
	}

	// One CPU name for each device on the chain
	public boolean InitializeTarget(int speed, String[] cpuList)
	{
		initialized = cpuList.length == BOARD_CHAIN.length;
		return initialized
				|| Fail(cpuList.length + " CPU names for " + BOARD_CHAIN.length + " chain devices");
	}

	boolean OnChain(int device)
	{
		return (device >= 0 && device < BOARD_CHAIN.length) || Fail("No device " + device + " on the chain");
	}

	public boolean SetJtagDeviceInfo(int device, int irLength, int bypassInstruction, int bypassLength)
	{
		if (!OnChain(device))
		{
			return false;
		}
		return irLength == BOARD_CHAIN[device][1]
				|| Fail("Device " + device + " has an IR length of " + BOARD_CHAIN[device][1]);
	}

	public boolean SetActiveDevice(int device)
	{
		if (!OnChain(device))
		{
			return false;
		}
		activeDevice = device;
		return true;
	}

	// Only device 0 has a core behind it for register and memory calls, once initialized
	boolean CoreSelected()
	{
		return (initialized || Fail("Target not initialized")) && (activeDevice == 0 || Fail("Device " + activeDevice + " has no core"));
	}

	// Resets the core, registers to their reset values and memory kept, and halts it
	public boolean ResetHaltTarget()
	{
		if (!CoreSelected())
		{
			return false;
		}
		registers = RESET_VALUES.clone();
		running = false;
		return true;
	}

	// A running core stops at the first breakpoint ahead of the PC in a straight line, 4 bytes an
	// instruction; with none ahead it runs on.
	public boolean GetStatus()
	{
		if (!CoreSelected())
		{
			return false;
		}
		if (running)
		{
			long pc = registers[PC];
			OptionalLong stop = Stream.concat(softwareBreakpoints.values().stream(), hardwareBreakpoints.values().stream())
					.mapToLong(Long::longValue).filter(address -> address > pc && (address - pc) % 4 == 0).min();
			if (stop.isPresent())
			{
				Execute(pc, stop.getAsLong());
				registers[PC] = stop.getAsLong();
				running = false;
			}
		}
		return true;
	}

	// A new String object on each call, as text from the native library comes
	public String StatusText()
	{
		return new String(!initialized ? "Not connected" : running ? "Running" : "Stopped");
	}

	public int GeneralPurposeRegisterListCount()
	{
		return GP_REGISTER_COUNT;
	}

	public String GeneralPurposeRegisterNameList(int index)
	{
		return REGISTER_NAMES.get(index);
	}

	public String GetProgramCounterName()
	{
		return REGISTER_NAMES.get(PC);
	}

	// Index of the first of count registers in a row from name, or -1 with a message
	int RegisterRow(String name, int count)
	{
		int first = REGISTER_NAMES.indexOf(name);
		if (!CoreSelected())
		{
			return -1;
		}
		if (first < 0 || first + count > REGISTER_NAMES.size())
		{
			Fail(first < 0 ? "Unknown register " + name : count + " registers from " + name + " run past the end");
			return -1;
		}
		return first;
	}

	public boolean ReadRegister(String name, long[] values)
	{
		int first = RegisterRow(name, values.length);
		if (first < 0)
		{
			return false;
		}
		System.arraycopy(registers, first, values, 0, values.length);
		return true;
	}

	public boolean WriteRegister(String name, long[] values)
	{
		int first = RegisterRow(name, values.length);
		for (int i = 0; first >= 0 && i < values.length; i++)
		{
			registers[first + i] = values[i] & ADDRESS_MASK;
		}
		return first >= 0;
	}

	// values.length registers from R0: the whole list when sized by GeneralPurposeRegisterListCount
	public boolean ReadGeneralPurposeRegisters(long[] values)
	{
		return ReadRegister(REGISTER_NAMES.get(0), values);
	}

	public int DecodeAddressSpace(String name)
	{
		return "VIRTUAL".equals(name) ? VIRTUAL : -1;
	}

	boolean MemoryReady(int space)
	{
		return CoreSelected() && (space == VIRTUAL || Fail("Unknown address space " + space));
	}

	static long WidthMask(int width)
	{
		return width >= 8 ? -1L : (1L << (8 * width)) - 1;
	}

	// Reads width bytes, little-endian; addresses are 32-bit
	long Get(long address, int width)
	{
		long value = 0;
		for (int b = width - 1; b >= 0; b--)
		{
			value = (value << 8) | (memory.getOrDefault((address + b) & ADDRESS_MASK, (byte)0) & 0xff);
		}
		return value;
	}

	// Writes count values of width bytes each from address; with verify, reads each back
	boolean Write(long address, int space, boolean verify, int count, int width, IntToLongFunction value)
	{
		if (!MemoryReady(space))
		{
			return false;
		}
		for (int i = 0; i < count; i++)
		{
			long at = address + (long)i * width;
			long written = value.applyAsLong(i) & WidthMask(width);
			for (int b = 0; b < width; b++)
			{
				memory.put((at + b) & ADDRESS_MASK, (byte)(written >> (8 * b)));
			}
			if (verify && Get(at, width) != written)
			{
				return Fail("Verify failed at 0x" + Long.toHexString(at & ADDRESS_MASK));
			}
		}
		return true;
	}

	// count values of width bytes each from address, or null with a message
	long[] Read(long address, int space, int count, int width)
	{
		if (!MemoryReady(space))
		{
			return null;
		}
		long[] values = new long[count];
		for (int i = 0; i < count; i++)
		{
			values[i] = Get(address + (long)i * width, width);
		}
		return values;
	}

	public boolean WriteMemory(long address, int space, boolean verify, int[] data)
	{
		return Write(address, space, verify, data.length, 4, i -> data[i]);
	}

	public boolean WriteMemory(long address, int space, boolean verify, short[] data)
	{
		return Write(address, space, verify, data.length, 2, i -> data[i]);
	}

	public boolean WriteMemory(long address, int space, boolean verify, byte[] data)
	{
		return Write(address, space, verify, data.length, 1, i -> data[i]);
	}

	public boolean ReadMemory(long address, int space, byte[] data)
	{
		long[] values = Read(address, space, data.length, 1);
		for (int i = 0; values != null && i < data.length; i++)
		{
			data[i] = (byte)values[i];
		}
		return values != null;
	}

	public boolean ReadMemory(long address, int space, int[] data)
	{
		long[] values = Read(address, space, data.length, 4);
		for (int i = 0; values != null && i < data.length; i++)
		{
			data[i] = (int)values[i];
		}
		return values != null;
	}

	// Writes each word's own address, then its inverse, reads each back, and restores what was there
	public boolean RAMTest(long start, int space, int width, int size)
	{
		int count = size / width;
		long[] saved = Read(start, space, count, width);
		if (saved == null)
		{
			return false;
		}
		for (long invert : new long[] {0, -1L})
		{
			IntToLongFunction pattern = i -> (start + (long)i * width) ^ invert;
			Write(start, space, false, count, width, pattern);
			long[] back = Read(start, space, count, width);
			for (int i = 0; i < count; i++)
			{
				if (back[i] != (pattern.applyAsLong(i) & WidthMask(width)))
				{
					Write(start, space, false, count, width, j -> saved[j]);
					return Fail("RAM test failed at 0x" + Long.toHexString((start + (long)i * width) & ADDRESS_MASK));
				}
			}
		}
		return Write(start, space, false, count, width, i -> saved[i]);
	}

	// The file as a 32-bit little-endian ELF image, or null with a message
	ByteBuffer Elf(String file)
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(Paths.get(file));
		}
		catch (IOException e)
		{
			Fail("Cannot read " + file);
			return null;
		}
		ByteBuffer elf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 52 || elf.getInt(0) != 0x464c457f || bytes[4] != 1 || bytes[5] != 1)
		{
			Fail(file + " is not a 32-bit little-endian ELF image");
			return null;
		}
		return elf;
	}

	// Writes each loadable segment at its address, zero-filled to its memory size. The access
	// width makes no difference to the model's memory.
	public boolean DownloadImage(String file, int space, int width)
	{
		ByteBuffer elf = Elf(file);
		if (elf == null || !MemoryReady(space))
		{
			return false;
		}
		int headers = elf.getInt(28);
		for (int p = 0; p < (elf.getShort(44) & 0xffff); p++)
		{
			int header = headers + p * (elf.getShort(42) & 0xffff);
			int offset = elf.getInt(header + 4);
			int fileSize = elf.getInt(header + 16);
			if (elf.getInt(header) == PT_LOAD)
			{
				Write(elf.getInt(header + 8) & ADDRESS_MASK, space, false, elf.getInt(header + 20), 1,
						i -> i < fileSize ? elf.get(offset + i) : 0);
			}
		}
		return true;
	}

	// The image's entry point, or -1 when the file can't be read
	public long LoadImageStartsAt(String file)
	{
		ByteBuffer elf = Elf(file);
		return elf == null ? -1 : elf.getInt(24) & ADDRESS_MASK;
	}

	public boolean SetSoftwareBreakpoint(int number, int space, long address)
	{
		if (!MemoryReady(space))
		{
			return false;
		}
		softwareBreakpoints.put(number, address & ADDRESS_MASK);
		return true;
	}

	public boolean SetHardwareBreakpoint(int number, long address)
	{
		hardwareBreakpoints.put(number, address & ADDRESS_MASK);
		return true;
	}

	public boolean ClearSoftwareBreakpoint(int number)
	{
		return softwareBreakpoints.remove(number) != null || Fail("No software breakpoint " + number);
	}

	public boolean ClearHardwareBreakpoint(int number)
	{
		return hardwareBreakpoints.remove(number) != null || Fail("No hardware breakpoint " + number);
	}

	// True when a set breakpoint sits at address; fills in its number and whether it is a software one
	public boolean BreakpointMatchesThisAddress(long address, int[] number, boolean[] software)
	{
		for (boolean isSoftware : new boolean[] {true, false})
		{
			for (var breakpoint : (isSoftware ? softwareBreakpoints : hardwareBreakpoints).entrySet())
			{
				if (breakpoint.getValue() == (address & ADDRESS_MASK))
				{
					number[0] = breakpoint.getKey();
					software[0] = isSoftware;
					return true;
				}
			}
		}
		return false;
	}

	public boolean RunTargetFromAddress(long address)
	{
		registers[PC] = address & ADDRESS_MASK;
		return RunTargetFromPC();
	}

	public boolean RunTargetFromPC()
	{
		running = true;
		return true;
	}

	// Runs the instructions from address up to stop in a straight line: MOV of an immediate to a
	// register, and no other instruction, changes a register
	void Execute(long address, long stop)
	{
		for (long at = address; at < stop; at += 4)
		{
			long word = Get(at, 4);
			if ((word & 0xffef0000L) == 0xe3a00000L)
			{
				registers[(int)(word >> 12) & 0xf] = Integer.rotateRight((int)word & 0xff, 2 * ((int)(word >> 8) & 0xf)) & ADDRESS_MASK;
			}
		}
	}

	public boolean SingleStep(int count, long[] pcAndCause)
	{
		long next = registers[PC] + 4L * count;
		Execute(registers[PC], next);
		registers[PC] = next & ADDRESS_MASK;
		pcAndCause[0] = registers[PC];
		pcAndCause[1] = CAUSE_STEP;
		return true;
	}
}
