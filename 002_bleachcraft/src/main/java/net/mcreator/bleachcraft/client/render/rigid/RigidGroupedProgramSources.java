/*
 * Parses a vertex shader with glsl_transformer, checks that its global inputs match a fixed table
 * of names and types, and rewrites it so that a generated main runs setup code and then calls the
 * renamed original main. adapt rejects unsupported capacities and unresolved preprocessor
 * directives before parsing. One transformation pass first runs every check and only then changes
 * the AST: it renames input references, renames main, and injects extensions, the
 * capacity-specific tables, optional proof code and math helpers read from classpath resources.
 * The Result holds the rewritten source, SHA-256 hashes of the input and the output, and the
 * accepted input schema.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.declaration.DeclarationMember;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionParameter;
import io.github.douira.glsl_transformer.ast.node.declaration.TypeAndInitDeclaration;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.DeclarationExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.TypeQualifierPart;
import io.github.douira.glsl_transformer.ast.print.ASTPrinter;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Rewrites an entity vertex shader into its grouped rigid variant. */
public final class RigidGroupedProgramSources {
   private static final String UNUSED_LINE_WIDTH = "iris_LineWidth";
   private static final Pattern UNRESOLVED_PREPROCESSOR = Pattern.compile(
      "(?m)^[\\t ]*#[\\t ]*(?:define|undef|if|ifdef|ifndef|elif|else|endif|include)\\b"
   );
   /**
    * Allowed global in/attribute names, each with the printed type specifiers accepted for it; any
    * other global input is rejected, and these names may not be reused by locals, non-input
    * globals or parameters.
    */
   private static final Map<String, Set<String>> INPUTS = Map.of(
      "iris_Position",
      Set.of("vec3"),
      "iris_Color",
      Set.of("vec4"),
      "iris_UV0",
      Set.of("vec2"),
      "iris_UV1",
      Set.of("ivec2"),
      "iris_UV2",
      Set.of("ivec2"),
      "iris_Normal",
      Set.of("vec3"),
      "iris_Entity",
      Set.of("ivec3"),
      "mc_midTexCoord",
      Set.of("vec2", "vec4"),
      "at_tangent",
      Set.of("vec4")
   );
   /**
    * References to these inputs are renamed to the bc_rg_ names; iris_UV0 and mc_midTexCoord are
    * not listed, so they keep reading the shader attribute directly. The keys also seed the
    * input-dependence set.
    */
   private static final Map<String, String> REPLACEMENTS = Map.of(
      "iris_Position",
      "bc_rg_position",
      "iris_Color",
      "bc_rg_color",
      "iris_UV1",
      "bc_rg_uv1",
      "iris_UV2",
      "bc_rg_uv2",
      "iris_Normal",
      "bc_rg_normal",
      "iris_Entity",
      "bc_rg_entity",
      "at_tangent",
      "bc_rg_tangent"
   );

   private RigidGroupedProgramSources() {
   }

   /**
    * Same as the three-argument form with proof code left out.
    */
   public static RigidGroupedProgramSources.Result adapt(String source, int capacity) {
      return adapt(source, capacity, false);
   }

   public static RigidGroupedProgramSources.Result adapt(String source, int capacity, boolean proof) {
      // Only 16, 32 or 64 are accepted; 48, for example, throws before any parsing.
      if (capacity != 16 && capacity != 32 && capacity != 64) {
         throw unsupported("capacity");
      } else if (UNRESOLVED_PREPROCESSOR.matcher(source).find()) {
         throw unsupported("unresolved preprocessor directive");
      } else {
         // Filled inside the transformation lambda in declaration order and copied after transform
         // returns, so it is only complete once transform has run.
         Map<String, String> schema = new LinkedHashMap();
         SingleASTTransformer<?> transformer = new SingleASTTransformer();
         transformer.setTransformation(
            (unit, root) -> {
               // Global declarators that have initializers, checked after input dependence is
               // known.
               List<DeclarationMember> globals = new ArrayList();
               List<DeclarationExternalDeclaration> unusedLineWidth = new ArrayList<>();
               // Injected code and renamed inputs use the bc_rg_ prefix, so any existing
               // identifier with that prefix is rejected.
               if (root.nodeIndex.getStream(Identifier.class).anyMatch(id -> id.getName().startsWith("bc_rg_"))) {
                  throw unsupported("reserved identifier");
               } else if (root.identifierIndex.has("gl_VertexID") || root.identifierIndex.has("gl_InstanceID")) {
                  throw unsupported("vertex or instance ID dependence");
               } else {
                  // toList takes a snapshot of the declarations before the loop.
                  for (TypeAndInitDeclaration declaration : root.nodeIndex.getStream(TypeAndInitDeclaration.class).toList()) {
                     boolean global = declaration.getParent() instanceof DeclarationExternalDeclaration;
                     // A declaration counts as an input when any storage qualifier is IN or
                     // ATTRIBUTE, compared by enum name.
                     boolean input = declaration.getType().getTypeQualifier() != null
                        && declaration.getType()
                           .getTypeQualifier()
                           .getParts()
                           .stream()
                           .anyMatch(
                              part -> part instanceof StorageQualifier storage && Set.of("IN", "ATTRIBUTE").contains(storage.storageType.name())
                           );

                     for (DeclarationMember member : declaration.getMembers()) {
                        String name = member.getName().getName();
                        if (global && input) {
                           // The compact print gives text such as "vec3", so "in vec3
                           // iris_Position;" records iris_Position -> vec3.
                           String type = ASTPrinter.printCompact(declaration.getType().getTypeSpecifier()).trim();
                           if (name.equals("iris_LineWidth")) {
                              // Only a single plain, unreferenced "in float iris_LineWidth;" may be dropped.
                              List<TypeQualifierPart> qualifiers = declaration.getType().getTypeQualifier().getParts();
                              // Rejects arrays, initializers, multiple declarators, any extra
                              // qualifier, a non-float type, and a second line-width declaration,
                              // which would find the list already non-empty.
                              if (!type.equals("float")
                                 || member.getArraySpecifier() != null
                                 || member.getInitializer() != null
                                 || declaration.getMembers().size() != 1
                                 || qualifiers.size() != 1
                                 || !(qualifiers.getFirst() instanceof StorageQualifier storage && storage.storageType.name().equals("IN"))
                                 || !unusedLineWidth.isEmpty()) {
                                 throw unsupported("line-width declaration");
                              }

                              // Any read of iris_LineWidth anywhere in the shader makes its
                              // removal impossible.
                              if (root.nodeIndex
                                 .getStream(ReferenceExpression.class)
                                 .anyMatch(reference -> reference.getIdentifier().getName().equals("iris_LineWidth"))) {
                                 throw unsupported("referenced line-width input");
                              }

                              // The whole external declaration is queued and detached only after
                              // every later check passes; continue keeps it out of the schema and
                              // the initializer list.
                              unusedLineWidth.add((DeclarationExternalDeclaration)declaration.getParent());
                              continue;
                           }

                           // Unknown names map to an empty set and always fail; "in vec4
                           // iris_Position" fails because only vec3 is allowed for it.
                           if (!INPUTS.getOrDefault(name, Set.of()).contains(type) || member.getArraySpecifier() != null) {
                              throw unsupported("input " + name + ": " + type);
                           }

                           // put returns the previous type, so a second declaration of the same
                           // input in either form is caught.
                           if (schema.put(name, type) != null) {
                              throw unsupported("duplicate input " + name);
                           }
                        } else if (INPUTS.containsKey(name) || name.equals("iris_LineWidth")) {
                           throw unsupported("shadowed input " + name);
                        }

                        if (global && member.getInitializer() != null) {
                           globals.add(member);
                        }
                     }
                  }

                  // Identifiers are matched by name only, so a local that shares a dependent name
                  // also counts as dependent.
                  Set<String> dependent = new HashSet<>(REPLACEMENTS.keySet());

                  // Propagate input dependence through functions and global initializers until stable.
                  boolean changed;
                  // Fixed-point loop: a function becomes dependent if its body names anything
                  // dependent, and a global if its initializer does. If f reads iris_Normal and a
                  // global g is initialized with f(), the first pass adds f and then g. The set
                  // only grows and is bounded by function and global names, so the loop ends.
                  do {
                     changed = false;

                     for (FunctionDefinition fn : root.nodeIndex.getStream(FunctionDefinition.class).toList()) {
                        if (root.nodeIndex
                           .getStream(Identifier.class)
                           .anyMatch(id -> id.hasAncestor(fn.getBody()) && dependent.contains(id.getName()))) {
                           changed |= dependent.add(fn.getFunctionPrototype().getName().getName());
                        }
                     }

                     for (DeclarationMember member : globals) {
                        if (root.nodeIndex
                           .getStream(Identifier.class)
                           .anyMatch(id -> id.hasAncestor(member.getInitializer()) && dependent.contains(id.getName()))) {
                           changed |= dependent.add(member.getName().getName());
                        }
                     }
                  } while (changed);

                  // A global initializer that transitively reads a remapped input is rejected.
                  for (DeclarationMember member : globals) {
                     if (dependent.contains(member.getName().getName())) {
                        throw unsupported("input-dependent global initializer " + member.getName().getName());
                     }
                  }

                  // Parameter names can be null for unnamed parameters, hence the null check
                  // before comparing.
                  for (FunctionParameter parameter : root.nodeIndex.getStream(FunctionParameter.class).toList()) {
                     if (parameter.getName() != null && (INPUTS.containsKey(parameter.getName().getName()) || parameter.getName().getName().equals("iris_LineWidth"))) {
                        throw unsupported("input shadowed by parameter");
                     }
                  }

                  // The generated main passes iris_Position and iris_Normal to bc_rg_initialize,
                  // so these inputs must exist.
                  if (!schema.containsKey("iris_Position") || !schema.containsKey("iris_Color") || !schema.containsKey("iris_Normal")) {
                     throw unsupported("missing entity position/color/normal input");
                  } else {
                     // Renaming happens before the new main is injected, so the injected main
                     // still reads the raw attributes while the original code reads the bc_rg_
                     // names.
                     unusedLineWidth.forEach(ASTNode::detachAndDelete);
                     REPLACEMENTS.forEach((name, replacement) -> root.replaceReferenceExpressions(transformer, name, replacement));
                     List<FunctionDefinition> main = root.nodeIndex
                        .getStream(FunctionDefinition.class)
                        .filter(fn -> fn.getFunctionPrototype().getName().getName().equals("main"))
                        .toList();
                     // Zero or several main definitions leave no single function to wrap.
                     if (main.size() != 1) {
                        throw unsupported("main definition");
                     } else {
                        // Renaming frees the name main for the generated wrapper.
                        main.getFirst().getFunctionPrototype().getName().setName("bc_rg_original_main");
                        unit.parseAndInjectNode(transformer, ASTInjectionPoint.BEFORE_ALL, "#extension GL_ARB_gpu_shader_fp64 : require\n");
                        unit.parseAndInjectNode(transformer, ASTInjectionPoint.BEFORE_ALL, "#extension GL_ARB_gpu_shader5 : require\n");
                        // The table source, with the capacity filled in, goes ahead of the
                        // shader's own declarations.
                        RigidGroupedProgramSources.injectSource(unit, transformer, ASTInjectionPoint.BEFORE_DECLARATIONS, RigidGroupedProgramSources.declarations(capacity));
                        if (proof) {
                           if (!schema.containsKey("iris_UV0") || !schema.containsKey("iris_Normal")) {
                              throw unsupported("proof missing UV0/normal input");
                           }

                           // With no declared mc_midTexCoord, any other use of that name is
                           // rejected; otherwise a vec2 input is injected. Proof emission reads
                           // .xy, which works for the vec2 and the vec4 form.
                           if (!schema.containsKey("mc_midTexCoord")) {
                              if (root.identifierIndex.has("mc_midTexCoord")) {
                                 throw unsupported("proof conflicting midUV identity");
                              }

                              unit.parseAndInjectNode(transformer, ASTInjectionPoint.BEFORE_DECLARATIONS, "in vec2 mc_midTexCoord;");
                           }

                           RigidGroupedProgramSources.injectSource(unit, transformer, ASTInjectionPoint.END, RigidGroupedProgramSources.resource("rigid_grouped_proof.glsl"));
                        }

                        // The math helpers are appended with their proof sections kept or removed
                        // to match the proof flag.
                        RigidGroupedProgramSources.injectSource(unit, transformer, ASTInjectionPoint.END, math(proof));
                        // Runs initialization, then the original shader body, then proof emission
                        // when requested.
                        unit.parseAndInjectNode(
                           transformer,
                           ASTInjectionPoint.END,
                           "void main() { bc_rg_initialize(iris_Position, iris_Normal, true); bc_rg_original_main(); "
                              + (proof ? "bc_rg_proof_emit(iris_UV0,mc_midTexCoord.xy); " : "")
                              + "}"
                        );
                     }
                  }
               }
            }
         );
         String variant = (String)transformer.transform(source);
         // The baseline hash covers the unmodified input and the variant hash covers the rewritten
         // output; the schema is copied into an immutable map.
         return new RigidGroupedProgramSources.Result(variant, sha256(source), sha256(variant), Map.copyOf(schema));
      }
   }

   /**
    * Returns the exception instead of throwing it, so callers write throw unsupported(...) and the
    * compiler treats that branch as ending there.
    */
   private static IllegalArgumentException unsupported(String reason) {
      return new IllegalArgumentException("Unsupported grouped rigid entity shader: " + reason);
   }

   /**
    * Gives 64 lowercase hex characters over the UTF-8 bytes. Every Java platform must provide
    * SHA-256, so the missing-algorithm case becomes an AssertionError.
    */
   private static String sha256(String source) {
      try {
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException impossible) {
         throw new AssertionError(impossible);
      }
   }

   /**
    * Every BC_RIGID_CAPACITY token in the tables resource becomes the number, for example 32.
    */
   public static String[] declarations(int capacity) {
      return new String[]{
         resource("rigid_grouped_tables.glsl").replace("BC_RIGID_CAPACITY", Integer.toString(capacity))
      };
   }

   /**
    * Loaded during class initialization, so a missing math resource makes the class fail to
    * initialize.
    */
   static final String[] HELPERS = new String[]{math(false)};

   /**
    * DOTALL plus the lazy group match from an #ifdef BC_RIGID_PROOF line up to the next #endif,
    * keeping the body when proof is set and deleting the whole block otherwise. A nested #endif
    * inside such a block would end the match early.
    */
   private static String math(boolean proof) {
      return Pattern.compile("(?s)#ifdef BC_RIGID_PROOF\\R(.*?)#endif")
         .matcher(resource("rigid_grouped_math.glsl"))
         .replaceAll(proof ? "$1" : "");
   }

   /**
    * Parses the joined sources as a separate unit, then clones each top-level node into the target
    * root before injecting, so the nodes belong to the target tree.
    */
   private static void injectSource(TranslationUnit target, SingleASTTransformer<?> parser, ASTInjectionPoint point, String... sources) {
      TranslationUnit additions = parser.parseSeparateTranslationUnit(String.join("\n", sources));
      target.injectNodes(point, additions.getChildren().stream().map(declaration -> declaration.cloneInto(target.getRoot())).toList());
   }

   private static String resource(String file) {
      // An absolute classpath path under the mod's shader include folder.
      String path = "/assets/bleachcraft/shaders/include/" + file;

      try {
         String content;
         try (InputStream input = RigidGroupedProgramSources.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for an absent resource, which is reported as a
            // missing shader.
            if (input == null) {
               throw new IllegalStateException("Missing grouped rigid shader " + path);
            }

            content = new String(input.readAllBytes(), StandardCharsets.UTF_8);
         }

         return content;
      } catch (IOException failure) {
         // Read failures are rethrown unchecked with the path attached.
         throw new IllegalStateException("Cannot read " + path, failure);
      }
   }

   /**
    * vertex is the rewritten source; schema maps each accepted input name to its type text.
    */
   public record Result(String vertex, String baselineSha256, String variantSha256, Map<String, String> schema) {
   }
}
