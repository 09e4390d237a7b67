/*
 * Abstract REST controller base that carries the /api/v1/infuser request prefix and declares no
 * handlers.
 */
package com.priroto.core.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/infuser")
public abstract class BaseController {

}
