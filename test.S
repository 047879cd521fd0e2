@ Test image for RunProgram: the debugger stops at main and at exit, and reads variable.
	.text
	.global _start
_start:
	mov	r1, #0
	.rept	34
	nop
	.endr
main:
	.rept	78
	nop
	.endr
exit:
	b	exit

	.data
variable:
	.word	0
