// Stand-in for the PDF SDK's argument checks, under the second name that callers use.
package utils

typealias Preconditions = util.Preconditions
