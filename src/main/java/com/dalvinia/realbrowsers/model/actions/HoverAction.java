package com.dalvinia.realbrowsers.model.actions;

/**
 * Moves the mouse over an element. Kept so that testcases holding hover steps still load and run;
 * new steps use {@link MoveMouseAction}.
 */
@Deprecated
public class HoverAction extends MoveMouseAction {

	private static final long serialVersionUID = 1L;
}
