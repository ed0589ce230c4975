/*
 * Runs small Jass programs through the interpreter and checks their visible output. The
 * constructor registers Java bodies for the natives declared in COMMON_J and then parses that
 * header. Each test parses one more script into the same program and either runs main to
 * completion or queues threads and drives them with runThreads. Natives record printed text in
 * printed and keep sleeping threads in sleeping, so tests can assert the exact order of output and
 * wake a waiting thread by hand.
 */
package com.normerel.interpreter.ast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassNumbers;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.CodeJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JassInterpreterTest {
	/**
	 * Declares only the handle types and natives these tests call, and each native named here gets
	 * a Java body in the constructor; the trailing empty string ends the text with a newline.
	 */
	private static final String COMMON_J = String.join("\n", "type agent extends handle",
			"type trigger extends agent", "native print takes string s returns nothing",
			"native I2S takes integer i returns string", "native R2S takes real r returns string",
			"native Side takes nothing returns integer", "native CreateTrigger takes nothing returns trigger",
			"native TriggerAddAction takes trigger t, code a returns nothing",
			"native TriggerExecute takes trigger t returns nothing",
			"native TriggerSleepAction takes real timeout returns nothing",
			"native TriggerAddCondition takes trigger t, code c returns nothing",
			"native TriggerEvaluate takes trigger t returns boolean", "");

	/**
	 * JUnit 4 makes a new instance for each test method, so printed, sleeping and program start
	 * empty in every test.
	 */
	private final List<String> printed = new ArrayList<>();
	private final List<JassThread> sleeping = new ArrayList<>();
	private final JassProgram program = new JassProgram();

	public JassInterpreterTest() throws IOException {
		final JassNativeManager natives = this.program.getJassNativeManager();
		natives.createNative("print", (arguments, globalScope, triggerScope) -> {
			this.printed.add(arguments.get(0).visit(StringJassValueVisitor.getInstance()));
			return null;
		});
		natives.createNative("I2S", (arguments, globalScope, triggerScope) -> StringJassValue
				.of(Integer.toString(arguments.get(0).visit(IntegerJassValueVisitor.getInstance()))));
		// The output has three decimals in these tests, so 1.5 prints as 1.500 and 1 as 1.000.
		natives.createNative("R2S", (arguments, globalScope, triggerScope) -> StringJassValue
				.of(JassNumbers.format(arguments.get(0).visit(RealJassValueVisitor.getInstance()), 0, 3)));
		// Prints "side" whenever it is called, so an empty printed list proves that a global
		// initializer calling it never ran.
		natives.createNative("Side", (arguments, globalScope, triggerScope) -> {
			this.printed.add("side");
			return IntegerJassValue.of(7);
		});
		// Wraps a new Trigger in the trigger handle type declared in COMMON_J, and
		// TriggerAddAction, TriggerExecute and the other trigger natives unwrap it again.
		natives.createNative("CreateTrigger", (arguments, globalScope, triggerScope) -> globalScope
				.getHandleType("trigger").create(new Trigger()));
		natives.createNative("TriggerAddAction", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
			trigger.addAction(arguments.get(1).visit(CodeJassValueVisitor.getInstance()));
			return null;
		});
		// The action runs inside this call: in the first test "before wait" prints before "main
		// done", and the call returns once the action starts waiting.
		natives.createNative("TriggerExecute", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
			trigger.execute(globalScope, new TriggerExecutionScope(trigger));
			return null;
		});
		// The timeout is ignored; the current thread is only marked sleeping and recorded, and it
		// resumes only when a test clears the flag and calls runThreads.
		natives.createNative("TriggerSleepAction", (arguments, globalScope, triggerScope) -> {
			final JassThread thread = globalScope.getCurrentThread();
			thread.setSleeping(true);
			this.sleeping.add(thread);
			return null;
		});
		natives.createNative("TriggerAddCondition", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
			final CodeJassValue code = arguments.get(1).visit(CodeJassValueVisitor.getInstance());
			// Each evaluation calls the Jass function with a boolean return type and
			// BooleanJassValue.FALSE as the default, then turns the result into a Java boolean.
			trigger.addCondition((scope, conditionScope) -> code
					.callAndExecuteCapturingReturnValue(scope, conditionScope, "boolean", BooleanJassValue.FALSE)
					.visit(BooleanJassValueVisitor.getInstance()));
			return null;
		});
		natives.createNative("TriggerEvaluate", (arguments, globalScope, triggerScope) -> {
			final Trigger trigger = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
			return BooleanJassValue.of(trigger.evaluate(globalScope, new TriggerExecutionScope(trigger)));
		});
		parse("common.j", COMMON_J);
	}

	private void parse(final String file, final String source) throws IOException {
		JassParseCache.parse(file, new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), this.program,
				false);
	}

	private void runMain() {
		final GlobalScope scope = this.program.getGlobalScope();
		// Returns once main's own thread ends, even while the action thread started by
		// TriggerExecute is still asleep.
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));
	}

	@Test
	public void runsMainWithTriggerActionAndWait() throws IOException {
		parse("war3map.j", String.join("\n", "globals", "    integer array udg_fact", "    integer udg_total = 0",
				"    constant real HALF = 0.5", "    trigger gg_trg = null", "endglobals", "",
				"function Fact takes integer n returns integer", "    if n <= 1 then", "        return 1",
				"    endif", "    return n * Fact(n - 1)", "endfunction", "",
				"function Kind takes integer n returns string", "    if n < 2 then", "        return \"small\"",
				"    elseif n < 4 then", "        return \"mid\"", "    else", "        return \"big\"", "    endif",
				"endfunction", "", "function Action takes nothing returns nothing", "    call print(\"before wait\")",
				"    call TriggerSleepAction(1)", "    call print(\"after wait \" + I2S(udg_total))", "endfunction", "",
				"function main takes nothing returns nothing", "    local integer i = 0", "    loop",
				"        exitwhen i > 5", "        set udg_fact[i] = Fact(i)",
				"        set udg_total = udg_total + udg_fact[i]",
				"        call print(I2S(i) + \"! = \" + I2S(udg_fact[i]) + \" \" + Kind(i))", "        set i = i + 1",
				"    endloop", "    call print(\"total=\" + I2S(udg_total) + \" half=\" + R2S(HALF * 3))",
				"    set gg_trg = CreateTrigger()", "    call TriggerAddAction(gg_trg, function Action)",
				"    call TriggerExecute(gg_trg)", "    call print(\"main done\")", "endfunction", ""));
		runMain();
		// Worked values: the factorials of 0 to 5 are 1, 1, 2, 6, 24 and 120, which sum to 154,
		// and Kind gives small below 2, mid below 4 and big otherwise. HALF*3 is 1.5, printed as
		// 1.500.
		assertEquals(Arrays.asList("0! = 1 small", "1! = 1 small", "2! = 2 mid", "3! = 6 mid", "4! = 24 big",
				"5! = 120 big", "total=154 half=1.500", "before wait", "main done"), this.printed);
		// The action waits until its wait is over, then goes on where it stopped.
		final GlobalScope scope = this.program.getGlobalScope();
		// runThreads returns true while the sleeping action thread is still pending, and it prints
		// nothing meanwhile.
		assertTrue(scope.runThreads());
		assertEquals(9, this.printed.size());
		this.sleeping.get(0).setSleeping(false);
		// Once woken, the action resumes after its wait, prints the total still held in udg_total,
		// and runThreads then returns false with no thread left.
		assertFalse(scope.runThreads());
		assertEquals("after wait 154", this.printed.get(9));
	}

	@Test
	public void syntaxErrorNamesFileAndLineAndRunsNothing() throws IOException {
		try {
			parse("bad.j", String.join("\n", "globals", "    integer g = Side()", "endglobals",
					"function main takes nothing returns nothing", "    call print(\"ran\")", "    set g = = 1",
					"endfunction", ""));
			fail();
		}
		catch (final JassException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("bad.j:6: "));
		}
		// A failed parse leaves main unregistered, and the Side() initializer never runs, so
		// nothing is printed.
		assertNull(this.program.getGlobalScope().getUserFunctionInstructionPtr("main"));
		assertTrue(this.printed.isEmpty());
	}

	@Test
	public void expressionsConversionsAndConditionsFollowTheRules() throws IOException {
		parse("rules.j", String.join("\n", "globals", "    real r = 1", "    integer calls = 0", "    string s = null",
				"endglobals", "function Count takes nothing returns boolean", "    set calls = calls + 1",
				"    return calls > 1", "endfunction", "function Half takes real x returns real", "    return x / 2",
				"endfunction", "function main takes nothing returns nothing", "    local trigger t = CreateTrigger()",
				"    call print(I2S(7 / 2) + I2S(-7 / 2) + R2S(Half(3)) + R2S(r) + \"a\" + s)",
				"    if false and Count() or true or Count() then", "        call print(I2S(calls))", "    endif",
				"    if 0.1 + 0.2 == 0.3 and not (1 > 2) and 1 != 2 then", "        call print(\"equal\")", "    endif",
				"    call TriggerAddCondition(t, function Count)",
				"    if not TriggerEvaluate(t) and TriggerEvaluate(t) then", "        call print(I2S(calls))", "    endif",
				"endfunction", ""));
		runMain();
		// Worked output: 7/2 gives 3 and -7/2 gives -3, so integer division truncates toward zero.
		// Half(3) gives 1.500, r holds 1.000 after the integer 1 is assigned, and "a"+null gives
		// "a", which together make "3-31.5001.000a". "false and Count()" skips Count, and "or
		// true" makes the last Count unneeded, so calls is still 0. The interpreter treats 0.1+0.2
		// as equal to 0.3. The first TriggerEvaluate sets calls to 1 and returns false, the second
		// sets it to 2 and returns true, so "2" prints.
		assertEquals(Arrays.asList("3-31.5001.000a", "0", "equal", "2"), this.printed);
	}

	@Test
	public void aFailingThreadStopsAloneAndNamesItsFunction() throws IOException {
		parse("fail.j", String.join("\n", "function Fail takes nothing returns nothing", "    call print(\"fail starts\")",
				"    call print(I2S(1 / 0))", "    call print(\"not reached\")", "endfunction",
				"function Other takes nothing returns nothing", "    call print(\"other\")", "endfunction", ""));
		final GlobalScope scope = this.program.getGlobalScope();
		// queueThread only enqueues, so neither thread runs until runThreads.
		scope.queueThread(scope.createThread(scope.getUserFunctionInstructionPtr("Fail"), TriggerExecutionScope.EMPTY));
		scope.queueThread(scope.createThread(scope.getUserFunctionInstructionPtr("Other"), TriggerExecutionScope.EMPTY));
		// The failing thread stops at the division by zero without the exception escaping
		// runThreads, and Other still runs, which is why printed holds both lines but not "not
		// reached".
		assertFalse(scope.runThreads());
		assertEquals(Arrays.asList("fail starts", "other"), this.printed);
		try {
			// Run directly rather than through the queue, the same failure surfaces as a
			// JassException whose message names the function Fail.
			scope.runThreadUntilCompletion(
					scope.createThread(scope.getUserFunctionInstructionPtr("Fail"), TriggerExecutionScope.EMPTY));
			fail();
		}
		catch (final JassException e) {
			assertEquals("Division by zero (in function Fail)", e.getMessage());
		}
	}
}
