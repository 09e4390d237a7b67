/*
 * Exercises three rule sets without a Spring context: cloud provider names from the active
 * profiles, Maven version resolution and ordering on a hand-built model, and the content language
 * list and script checks. Each assertion pins one input to one output, so a changed rule shows up
 * as a single failing case.
 */
package com.priroto.core.eng;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

import com.priroto.core.constants.ContentLanguage;
import com.priroto.core.eng.selfheal.deployment.CloudProviderService;
import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;

/**
 * The rules behind the self-heal answers: providers per profile set, version resolution and
 * comparison, and the content languages.
 */
class SelfHealRulesTest {

	@Test
	void cloudProviderFollowsTheProfiles() {
		// In these cases dev maps to the laptop and stage to the home lab whatever cloud profile
		// follows. Prod alone falls back to the laptop, upper-case profiles still resolve, and
		// with both GCP and AWS active GCP is chosen.
		Map<String, String> expected = Map.of("dev", "Laptop", "stage", "Home Lab", "dev,aws", "Laptop", "stage,gcp", "Home Lab",
				"prod,aws", "Amazon Web Services (AWS)", "prod,gcp", "Google Cloud Platform (GCP)", "prod,az", "Microsoft Azure",
				"prod", "Laptop", "PROD,GCP,AWS", "Google Cloud Platform (GCP)");
		expected.forEach((profiles, provider) -> {
			MockEnvironment env = new MockEnvironment();
			// Splitting on commas turns each key into the ordered list of active profiles.
			env.setActiveProfiles(profiles.split(","));
			// The profile string labels the assertion, so a failure names the set that broke.
			assertThat(new CloudProviderService(env).getCloudProviderName()).as(profiles).isEqualTo(provider);
		});
	}

	@Test
	void versionsResolveFromPropertiesManagementAndRangesAndCompareAsMaven() {
		Model model = new Model();
		model.setVersion("3.1.0");
		model.getProperties().setProperty("lib.version", "2.5.1");
		// Placeholders resolve from the model's properties and project.version from the model
		// version. An unknown property or a null version gives null, and a range yields its one
		// stated bound.
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "${lib.version}", model)).isEqualTo("2.5.1");
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "${project.version}", model)).isEqualTo("3.1.0");
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "${missing}", model)).isNull();
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "[2.3.3,)", model)).isEqualTo("2.3.3");
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "(,1.0]", model)).isEqualTo("1.0");
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", null, model)).isNull();
		Parent parent = new Parent();
		parent.setVersion("9.0");
		model.setParent(parent);
		// With no version of its own, project.version falls back to the parent's, here 9.0.
		model.setVersion(null);
		assertThat(ArtifactDependencyInsightDto.resolveVersion("g", "a", "${project.version}", model)).isEqualTo("9.0");

		// Parts compare as numbers, so 1.9.0 is older than 1.10.0 although a string comparison
		// would say otherwise. A milestone sorts before its release, equal versions are not older,
		// and a null second version gives false.
		assertThat(ArtifactDependencyInsightDto.isOlder("1.9.0", "1.10.0")).isTrue();
		assertThat(ArtifactDependencyInsightDto.isOlder("4.2.0-M1", "4.2.0")).isTrue();
		assertThat(ArtifactDependencyInsightDto.isOlder("4.2.0", "4.2.0")).isFalse();
		assertThat(ArtifactDependencyInsightDto.isOlder("4.2.0", null)).isFalse();
	}

	@Test
	void contentLanguagesForTheDropdownAndScriptChecks() {
		// The codes must come back in this exact order, and the sixth entry must carry its
		// native-script name.
		assertThat(ContentLanguage.getLanguagesForClient()).extracting(m -> m.get("code"))
				.containsExactly("en", "hi", "gu", "te", "ta", "ml", "kn", "sa");
		assertThat(ContentLanguage.getLanguagesForClient().get(5)).containsEntry("nativeName", "മലയാളം");
		// A text fails if it mixes in letters of another script, and digits and punctuation alone
		// don't pass.
		assertThat(ContentLanguage.HINDI.isValidScript("नमस्ते दुनिया")).isTrue();
		assertThat(ContentLanguage.HINDI.isValidScript("hello नमस्ते")).isFalse();
		assertThat(ContentLanguage.GUJARATI.isValidScript("123 !")).isFalse();
		assertThat(ContentLanguage.ENGLISH.isValidScript("Hello world")).isTrue();
		// fromCode trims and ignores case, and falls back to English for an unknown code, while
		// isValid rejects that code.
		assertThat(ContentLanguage.fromCode(" HI ")).isEqualTo(ContentLanguage.HINDI);
		assertThat(ContentLanguage.fromCode("xx")).isEqualTo(ContentLanguage.ENGLISH);
		assertThat(ContentLanguage.isValid("xx")).isFalse();
	}
}
