/*
 * Compiles and links every vertex and fragment shader pair the renderer uses, using the external
 * glslangValidator tool, and expects exit code 0 for each. Each source is copied from
 * src/main/res/raw into a temporary directory under a stage extension. The tool's merged output
 * goes into the failure message, so a broken pair shows its compiler errors.
 */
package com.obvalix.ripple;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Every program the renderer builds compiles and links as GLSL ES 1.00 (glslang-tools). */
public class ShaderTest {
    /**
     * Pairs of raw resource names, vertex shader first. Each pair is linked as one program, so a
     * fragment shader used with two vertex shaders is checked against both.
     */
    private static final String[][] PROGRAMS = {
        {"ripple_vs", "ripple_fs"}, {"ripple_vs_le", "ripple_fs"}, {"overlay_vs", "transparent_fs"},
        {"overlay_vs", "alpha_tested_fs"}, {"overlay_vs", "solid_fs"}
    };

    @Test
    public void everyShaderPairCompilesAndLinks() throws Exception {
        Path dir = Files.createTempDirectory("glsl");
        for (String[] program : PROGRAMS) {
            // glslangValidator takes the stage from the file's extension.
            Path vertex = Files.copy(Paths.get("src/main/res/raw", program[0] + ".glsl"),
                    dir.resolve(program[0] + ".vert"), StandardCopyOption.REPLACE_EXISTING);
            Path fragment = Files.copy(Paths.get("src/main/res/raw", program[1] + ".glsl"),
                    dir.resolve(program[1] + ".frag"), StandardCopyOption.REPLACE_EXISTING);
            // The -l option links the two stages together, so mismatched interfaces between the
            // stages fail as well as plain syntax errors. Error output is merged into standard
            // output.
            Process validator = new ProcessBuilder("glslangValidator", "-l", vertex.toString(), fragment.toString())
                    .redirectErrorStream(true).start();
            // Reading all the output before waitFor keeps the tool from stalling on a full output
            // pipe.
            String output = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(program[0] + " + " + program[1] + ":\n" + output, 0, validator.waitFor());
        }
    }
}
