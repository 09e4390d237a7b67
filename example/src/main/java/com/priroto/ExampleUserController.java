package com.priroto;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.priroto.core.security.common.user.UserService;
import com.priroto.core.user.APIUser;

/**
 * The host's sign-up route and the verify link that the library's account email points at
 * (priroto.auth.verify.url); the library's UserService does the work.
 */
@RestController
public class ExampleUserController {

	private final UserService userService;

	public ExampleUserController(UserService userService) {
		this.userService = userService;
	}

	@PostMapping("/api/v1/infuser/auth/signup")
	public ResponseEntity<Object> signUp(@RequestBody APIUser user) {
		return userService.signUp(user);
	}

	@GetMapping("/api/v1/infuser/auth/verify")
	public ResponseEntity<Boolean> verify(@RequestParam String code) {
		return ResponseEntity.ok(userService.activate(code));
	}
}
