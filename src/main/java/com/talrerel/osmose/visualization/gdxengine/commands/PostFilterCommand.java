/*
 * Command that configures the post-processing FilterShader: it either disables the shader, or
 * enables it when inactive, writes the three flag bits into the pipeline and applies the chosen
 * preset.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.command.Command;
import com.talrerel.osmose.visualization.gdxengine.input2.VisualizationEngine;
import com.talrerel.osmose.visualization.gdxengine.render.shader.FilterShader;
import com.talrerel.osmose.visualization.gdxengine.render.shader.FilterShader.FilterPreset;

public final class PostFilterCommand extends Command {

  /** Filter flag 1. */
  public boolean bitOne;

  /** Filter flag 2. */
  public boolean bitTwo;

  /** Filter flag 4. */
  public boolean bitFour;
  public boolean reserved;
  /**
   * Disables the shader.
   */
  public boolean disabled;

  /**
   * Message for defining filter presets for post processing filtering
   */
  public int filterPreset;

  public PostFilterCommand(final VisualizationEngine application) {
    super(application);
    filterPreset = FilterPreset.NORMAL;
    name = "CmdPostFilter";
  }

  @Override
  protected void perform() {

    // disabled takes precedence over every other field; the bits and preset are then left as they
    // were.
    if (disabled) {
      context.disableShader();
      return;
    }

    if (!VisualizationEngine.isShaderActive()) {
      context.enableShader();
    }

    final FilterShader pipeline = context.shaderPipeline;
    // The program is recompiled after each flag change, so bits 1, 4 and 2 are written in that
    // order and the last program reflects all three; the preset is applied only after compilation.
    pipeline.flags.setFlag(1L, bitOne);
    pipeline.program = pipeline.compileProgram(pipeline.flags);
    pipeline.flags.setFlag(4L, bitFour);
    pipeline.program = pipeline.compileProgram(pipeline.flags);
    pipeline.flags.setFlag(2L, bitTwo);
    pipeline.program = pipeline.compileProgram(pipeline.flags);
    pipeline.applyPreset(filterPreset);

  }

  @Override
  protected void undo() {

  }
}
